/*
 * Rewrites one movement template in place. Each location is renamed to a sequential id, and the
 * init, source and target references are redirected through a map from old names to new ones.
 * Transition labels then become readiness guards, penalty calls and idle resets. The map is filled
 * only from location children, so a reference resolves only to a location that appears earlier in
 * the child list. The child at index 3 of the location named initial is moved onto location P0.
 */
package edu.zalrora.se.parse;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MovementHandler extends NodeHandler implements NodeHandlerInterface {

	@Override
	public void process(Node node) {
		Node committedNode = null;
		int locationID = 0;
		String sourceStr = "", targetStr = "", labelStr = "";
		
		Map<String, String> locationMap = new HashMap<String, String>();
		
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node childNode = node.getChildNodes().item(i);
			
			if (childNode.getNodeName().equals("location")) {
				String oldLocationStr = childNode.getAttributes().getNamedItem("id").getNodeValue();
				
				// handle initial and first nodes
				if (oldLocationStr.equals("initial")) {
					// The index counts all children, including whitespace text nodes, and
					// appending this node to P0 moves it away from initial rather than copying it.
					committedNode = childNode.getChildNodes().item(3);
				}
				
				if (oldLocationStr.equals("P0")) {
					childNode.appendChild(committedNode);
				}
				
				// update location
				String newLocationStr = "id" + locationID;
				// Ids follow document order, so the first location becomes id0 and the second id1.
				locationMap.put(oldLocationStr, newLocationStr);
				childNode.getAttributes().getNamedItem("id").setNodeValue(newLocationStr);
				locationID++;
			}
						
			if (childNode.getNodeName().equals("init")) {
				childNode.getAttributes().getNamedItem("ref").setNodeValue(locationMap.get("P0"));
			}
			
			if (childNode.getNodeName().equals("transition")) {

				for (int j = 0; j < childNode.getChildNodes().getLength(); j++) {
					Node grandChildNode = childNode.getChildNodes().item(j);
					
					if (grandChildNode.getNodeName().equals("source")) {
						sourceStr = grandChildNode.getAttributes().getNamedItem("ref").getNodeValue();
						grandChildNode.getAttributes().getNamedItem("ref").setNodeValue(locationMap.get(sourceStr));
					}
					
					if (grandChildNode.getNodeName().equals("target")) {
						targetStr = grandChildNode.getAttributes().getNamedItem("ref").getNodeValue();
						grandChildNode.getAttributes().getNamedItem("ref").setNodeValue(locationMap.get(targetStr));
					}
					
					if (grandChildNode.getNodeName().equals("label")) {
						// sourceStr and targetStr hold the original names read from this
						// transition's source and target children, so those children must come
						// before the label for the checks below to see them.
						labelStr = grandChildNode.getAttributes().getNamedItem("kind").getNodeValue();
						
						// ignore initial source point
						if (!sourceStr.contains("initial")) {
							// transition leaving a position
							if (sourceStr.contains("P")) {
								int sourceIndex = Integer.parseInt(sourceStr.replaceAll("P", ""));
								// For example, source P2 with target F2T4 gives sourceIndex 2 and
								// targetIndex 4, which yields the guard isReady(id,2,4).
								int targetIndex = Integer.parseInt(targetStr.replaceAll("F" + sourceIndex + "T", ""));
								
								// replace the synchronisation with a readiness guard
								if (labelStr.equals("synchronisation")) {
									grandChildNode.getAttributes().getNamedItem("kind").setNodeValue("guard");
									grandChildNode.setTextContent("isReady(id," + sourceIndex + "," + targetIndex + ")");
								}
								
								if (labelStr.equals("assignment")) {
									grandChildNode.setTextContent(grandChildNode.getTextContent() + ",punish(id)");
								}
							}
							// transition leaving an intermediate location
							else if (sourceStr.contains("F")) {
								((Element)childNode).setAttribute("controllable", "false");
								
								if (labelStr.equals("assignment")) {
									grandChildNode.setTextContent(grandChildNode.getTextContent() + ",idle[id]=true");
								}
							}
						}
					}
				}
			}
		}
		
	}

}
