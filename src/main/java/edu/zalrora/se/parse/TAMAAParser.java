/*
 * Loads the template model into a DOM, sends each top-level child of the root to a handler chosen
 * by its element name, and writes the changed document to the target path. parse must run before
 * create, because create only serializes the document it is given. Declaration, template, system
 * and queries children each get their own handler. Every other child, including whitespace text
 * nodes, is skipped.
 */
package edu.zalrora.se.parse;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TAMAAParser {
	private String templatePath, targetPath;
	/**
	 * agentNum goes to both the declaration and the query handlers, maxTime only to the
	 * declaration handler, and taskNum only to the query handler.
	 */
	private int agentNum, maxTime, taskNum;
	
	public TAMAAParser(int agentNum, int maxTime, int taskNum, String templatePath, String targetPath) {
		this.agentNum = agentNum;
		this.maxTime = maxTime;
		this.taskNum = taskNum;
		this.templatePath = templatePath;
		this.targetPath = targetPath;
	}
	
	public Document parse() throws ParserConfigurationException, SAXException, IOException {
		File inputFile = new File(templatePath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or fetch external DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(inputFile);
		// normalize merges adjacent text nodes and drops empty ones, so the declaration text is
		// read and replaced as a single string.
		doc.getDocumentElement().normalize();
		
		Node root = doc.getDocumentElement();
	    
	    NodeHandler nodeHandler = new NodeHandler();
	    
	    for(int i = 0; i < root.getChildNodes().getLength(); i++) {
	    	Node node = root.getChildNodes().item(i);
	        System.out.println("Node name: " + node.getNodeName());
	        
	        if (node.getNodeName().equals("declaration")) {
	        	nodeHandler = new DeclarationHandler(this.agentNum, this.maxTime);
	        }
	        else {
	        	if (node.getNodeName().equals("template")) {
	        		nodeHandler = new TemplateHandler();
	        	}
	        	else {
	        		if (node.getNodeName().equals("system")) {
	        			nodeHandler = new SystemHandler();
	        		}
	        		else {
	        			if (node.getNodeName().equals("queries")) {
		        			nodeHandler = new QueryHandler(this.agentNum, this.taskNum);
		        		}
	        			else {
	        				// continue skips the process call, so an unmatched node is never
	        				// passed to the handler left over from an earlier iteration.
	        				continue;
	        			}
	        		}
	        	}
	        }
	        
	        nodeHandler.process(node);
	    }
	    
	    return doc;
	}
	
	public void create(Document doc) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(this.targetPath));
        // With no output properties set, the default transformer writes the document as XML to
        // targetPath.
        transformer.transform(source, result);
	}
	
	public static void main(String[] args) {
		
		// A failure while reading, parsing or writing is only printed, so after an error the
		// output file may be missing or left from an earlier run.
		try {
			TAMAAParser parser = new TAMAAParser(2, 3000, 5, "model/tamaa.xml", "model/mcrl.xml");
			Document doc = parser.parse();
			parser.create(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}
