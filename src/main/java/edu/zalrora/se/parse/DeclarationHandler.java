/*
 * Rewrites the model's global declaration text in place. It turns initializers that begin with
 * false into true, comments out the channel declaration, and appends a time bound, one idle flag
 * per agent and three helper functions. The appended functions read tf, iteration, rules and
 * MaxIteration, so the existing declaration text must already define them.
 */
package edu.zalrora.se.parse;

import org.w3c.dom.Node;

public class DeclarationHandler extends NodeHandler implements NodeHandlerInterface {
	
	/**
	 * agentNum sets how many entries the idle initializer gets, and maxTime becomes the value of
	 * the MAXTIME constant.
	 */
	public int agentNum, maxTime;
	
	public DeclarationHandler(int agentNum, int maxTime) {
		this.agentNum = agentNum;
		this.maxTime = maxTime;
	}

	@Override
	public void process(Node node) {
		String content = node.getTextContent();
		String maxTimeContent = "", idleContent = "", punishContent = "", necessaryContent = "", readyContent = "";
		
		maxTimeContent = "const int MAXTIME = " + maxTime + ";\n";
		idleContent = "bool idle[AgentNum] = {";
		punishContent = "int penalty = 0; \r\n"
				+ "void punish(int agentID)\r\n"
				+ "{\r\n"
				+ "    if(penalty <= MAXTIME)\r\n"
				+ "    {\r\n"
				+ "        penalty = penalty + 10;\r\n"
				+ "    }\r\n"
				+ "\r\n"
				+ "    idle[agentID] = false;\r\n"
				+ "}\r\n";
		necessaryContent = "bool isNecessary(int agentID, int taskID)\r\n"
				+ "{\r\n"
				+ "    return !tf[agentID][taskID]&&iteration[agentID]<MaxIteration;\r\n"
				+ "}\r\n";
		readyContent = "bool isReady(int agentID, int currentPosition, int targetPosition)\r\n"
				+ "{\r\n"
				+ "    int currentTask = rules[currentPosition];\r\n"
				+ "    int targetTask = rules[targetPosition];\r\n"
				+ "    bool ready = idle[agentID]&&iteration[agentID]<MaxIteration;\r\n"
				+ "    bool currentFinished = tf[agentID][currentTask];\r\n"
				+ "    bool targetFinished = tf[agentID][targetTask];\r\n"
				+ "\r\n"
				+ "    return ready&&currentFinished&!targetFinished;\r\n"
				+ "}\r\n";
		
		// initialize arrays starting with false to true instead
		content = content.replace("{false", "{true");
		
		// idle status
		for (int i = 0; i < agentNum; i++) {
			idleContent += "true,";
		}
		// With agentNum 2 the loop builds "bool idle[AgentNum] = {true,true,", and cutting the
		// last character gives "{true,true};".
		idleContent = idleContent.substring(0, idleContent.length() - 1) + "};";
		
		// comment out the communication channels
		String chanContent = "chan move[AgentNum], initialize;";
		// Only this exact spelling and spacing matches, so any other form of the channel
		// declaration is left as it is.
		content = content.replace(chanContent, "//" + chanContent);
		
		// The additions go after the original text, so tf and the other existing names are
		// declared before punish, isNecessary and isReady use them.
		content += maxTimeContent + idleContent + "\n\n" + punishContent + necessaryContent + readyContent + "\n\n\n";
		
		node.setTextContent(content);
		
		System.out.println("declaration handled");
	}

}
