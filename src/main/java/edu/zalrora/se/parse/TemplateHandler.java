/*
 * Chooses how to rewrite a template from its name child. Names containing Movement go to the
 * movement handler, and other names containing Task go to the task handler. The chosen handler
 * processes the whole template node, not just the name.
 */
package edu.zalrora.se.parse;

import org.w3c.dom.Node;

public class TemplateHandler extends NodeHandler implements NodeHandlerInterface {

	@Override
	public void process(Node node) {
		String name = "";
		
		NodeHandler handler = null;
		
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node childNode = node.getChildNodes().item(i);
			
			if (childNode.getNodeName().equals("name")) {
				name = childNode.getTextContent();
				
				if (name.contains("Movement")) {
					handler = new MovementHandler();
				}
				else {
					if (name.contains("Task")) {
						handler = new TaskHandler();
					}
				}
				
				// templates of other kinds are left unchanged
				if (handler != null) {
					handler.process(node);
				}
			}
		}
		
		System.out.println("template " + name + " handled");
	}

}
