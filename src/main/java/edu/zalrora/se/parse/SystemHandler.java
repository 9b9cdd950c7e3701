/*
 * Leaves the system node unchanged and only logs that it was visited.
 */
package edu.zalrora.se.parse;

import org.w3c.dom.Node;

public class SystemHandler extends NodeHandler implements NodeHandlerInterface {

	@Override
	public void process(Node node) {
		System.out.println("system handled");
	}

}
