/*
 * Rewrites one task template in place. It appends a reward function to the template's local
 * declaration, renumbers locations to sequential ids and redirects the init and transition
 * references. Labels are then edited according to whether a transition leaves T0. Transitions
 * leaving T0 are guarded by isNecessary for their target task, mark the agent busy and call
 * reward. Other transitions become uncontrollable and mark the agent idle again. A transition from
 * T0 back to T0 loses its target element.
 */
package edu.zalrora.se.parse;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TaskHandler extends NodeHandler implements NodeHandlerInterface {

	@Override
	public void process(Node node) {
		// variables
		String replaceStr = "";
		// reward lowers the penalty by 100 for each task the agent has finished; for example,
		// three true entries in tf[id] subtract 300.
		String rewardStr = "void reward()\r\n"
				+ "{\r\n"
				+ "    int times = 0, i = 0;\r\n"
				+ "\r\n"
				+ "    for(i = 0; i < TaskNum; i++)\r\n"
				+ "    {\r\n"
				+ "        if(tf[id][i])\r\n"
				+ "        {\r\n"
				+ "            times++;\r\n"
				+ "        }\r\n"
				+ "    }\r\n"
				+ "\r\n"
				+ "    penalty = penalty - 100 * times;\r\n"
				+ "}\n\n";
		
		int locationID = 0, targetTask = 0;
		String sourceStr = "", targetStr = "", labelStr = "";
		
		Map<String, String> locationMap = new HashMap<String, String>();
		
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node childNode = node.getChildNodes().item(i);
			
			if (childNode.getNodeName().equals("declaration")) {
				childNode.setTextContent(childNode.getTextContent() + rewardStr);
			}
			
			if (childNode.getNodeName().equals("location")) {
				String oldLocationStr = childNode.getAttributes().getNamedItem("id").getNodeValue();
				
				// update location
				String newLocationStr = "id" + locationID;
				locationMap.put(oldLocationStr, newLocationStr);
				childNode.getAttributes().getNamedItem("id").setNodeValue(newLocationStr);
				locationID++;
			}
						
			if (childNode.getNodeName().equals("init")) {
				// The lookup finds an id only if T0 appeared as a location earlier among the
				// children.
				childNode.getAttributes().getNamedItem("ref").setNodeValue(locationMap.get("T0"));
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
						
						// remove the target of a transition from T0 back to T0
						if (sourceStr.contains("T0") && targetStr.contains("T0")) {
							// The check uses the original names saved before renaming, because the
							// ref attributes now hold the new ids.
							childNode.removeChild(grandChildNode);							
							continue;
						}
					}
					
					if (grandChildNode.getNodeName().equals("label")) {
						labelStr = grandChildNode.getAttributes().getNamedItem("kind").getNodeValue();
						
						// transition not leaving T0
						if (!sourceStr.contains("T0")) {
							((Element)childNode).setAttribute("controllable", "false");
								
							// Appending idle[id]=true puts the agent back to idle when it leaves
							// the task, which is what isReady in the global declaration tests.
							if (labelStr.equals("assignment")) {
								replaceStr = grandChildNode.getTextContent() + ",idle[id]=true";
								grandChildNode.setTextContent(replaceStr);
							}
						}
						// transition leaving T0
						else {
							if (labelStr.equals("assignment")) {
								replaceStr = grandChildNode.getTextContent() + ",idle[id]=false,reward()";
								grandChildNode.setTextContent(replaceStr);
							}
							
							if (labelStr.equals("guard")) {
								// For example, original target T3 gives targetTask 3, and a guard
								// text x becomes (x)&&isNecessary(id,3).
								targetTask = Integer.parseInt(targetStr.replace("T", ""));
								replaceStr = "(" + grandChildNode.getTextContent() + ")&&isNecessary(id," + targetTask + ")";
								grandChildNode.setTextContent(replaceStr);
							}
						}
					}
				}
			}
		}

	}

}
