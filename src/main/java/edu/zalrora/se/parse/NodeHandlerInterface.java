/*
 * The single operation every handler implements to rewrite one DOM node.
 */
package edu.zalrora.se.parse;

import org.w3c.dom.Node;

public interface NodeHandlerInterface {
	void process(Node node);
}
