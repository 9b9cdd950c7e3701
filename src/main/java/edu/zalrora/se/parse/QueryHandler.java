/*
 * Replaces the model's query list. It empties the formula text of every query child and appends
 * three new queries cloned from the last such child. The first query builds a strategy that
 * minimizes globalTime plus penalty within MAXTIME, observing each agent's movement and task
 * locations, iteration counters and tf flags. The second saves that strategy to a file, and the
 * third checks that all agents reach MaxIteration under it.
 */
package edu.zalrora.se.parse;

import org.w3c.dom.Node;

public class QueryHandler extends NodeHandler implements NodeHandlerInterface {
	private int agentNum, taskNum;
	
	public QueryHandler(int agentNum, int taskNum) {
		this.agentNum = agentNum;
		this.taskNum = taskNum;
	}
	
	@Override
	public void process(Node node) {
		Node childNode = null, grandChildNode = null, newChild = null;
		String formulaStr1 = "strategy opt = minE(globalTime + penalty)[<=MAXTIME]{";
		String formulaStr2 = "saveStrategy(\"output/path.out\", opt)";
		String formulaStr3 = "A<> ((forall(i:int[0,AgentNum-1]) iteration[i]>=MaxIteration)) under opt";
		// variables
		for (int i = 0; i < agentNum; i++) {
			formulaStr1 += "movement" + i + ".location" + ", taskExe" + i + ".location, ";
		}
		for (int i = 0; i < agentNum; i++) {
			formulaStr1 += "iteration[" + i + "], ";
		}
		for (int i = 0; i < agentNum; i++) {
			for (int j = 0; j < taskNum; j++) {
				formulaStr1 += "tf[" + i + "][" + j + "],";
			}
		}
		// Dropping the last character removes the trailing comma; with agentNum 2 and taskNum 5
		// the list ends with tf[1][4] just before the closing brace.
		formulaStr1 = formulaStr1.substring(0, formulaStr1.length() - 1) + "}->{}:<> ((forall(i:int[0,AgentNum-1]) iteration[i]>=MaxIteration))";
		
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			childNode = node.getChildNodes().item(i);
			
			for (int j = 0; j < childNode.getChildNodes().getLength(); j++) {
				grandChildNode = childNode.getChildNodes().item(j);
				
				if (grandChildNode.getNodeName().equals("formula")) {
					grandChildNode.setTextContent("");
					newChild = childNode.cloneNode(true);
				}
			}
		}
		
		for (int j = 0; j < newChild.getChildNodes().getLength(); j++) {
			grandChildNode = newChild.getChildNodes().item(j);
			
			if (grandChildNode.getNodeName().equals("formula")) {
				grandChildNode.setTextContent(formulaStr1);
			}
		}
		node.appendChild(newChild);
		// Each new query is cloned from the one just appended, so it keeps the same structure and
		// only its formula text is overwritten.
		newChild = newChild.cloneNode(true);
		
		for (int j = 0; j < newChild.getChildNodes().getLength(); j++) {
			grandChildNode = newChild.getChildNodes().item(j);
			
			if (grandChildNode.getNodeName().equals("formula")) {
				grandChildNode.setTextContent(formulaStr2);
			}
		}
		node.appendChild(newChild);
		newChild = newChild.cloneNode(true);
		
		for (int j = 0; j < newChild.getChildNodes().getLength(); j++) {
			grandChildNode = newChild.getChildNodes().item(j);
			
			if (grandChildNode.getNodeName().equals("formula")) {
				grandChildNode.setTextContent(formulaStr3);
			}
		}
		node.appendChild(newChild);
		
		
		System.out.println("queries handled");
	}

}
