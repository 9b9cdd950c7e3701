/*
 * Base handler whose process does nothing; the parser starts with it.
 */
package edu.zalrora.se.parse;

import org.w3c.dom.Node;

public class NodeHandler implements NodeHandlerInterface {

	@Override
	public void process(Node node) {
	}
}
