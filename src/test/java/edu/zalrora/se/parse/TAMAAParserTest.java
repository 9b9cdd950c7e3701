/*
 * Tests that TAMAAParser rewrites a small timed-automata XML model as expected. A static setup
 * writes the inline model to a temporary file, runs parse then create on it once, and keeps the
 * parsed output in a shared Document. Each test then reads single values from that Document with
 * XPath and checks the expected declarations, renamed locations, edited transition labels and
 * replaced queries. The last test instead runs main and reads the model file it writes.
 */
package edu.zalrora.se.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class TAMAAParserTest {
	/**
	 * Input model: a Movement template with a committed initial location, a TaskExe template with
	 * a clock and a self-loop, an untouched Controller template, and one existing query.
	 */
	private static final String MODEL = """
			<?xml version="1.0" encoding="utf-8"?>
			<!DOCTYPE nta PUBLIC '-//Uppaal Team//DTD Flat System 1.1//EN' 'http://www.it.uu.se/research/group/darts/uppaal/flat-1_2.dtd'>
			<nta>
				<declaration>bool tf[AgentNum][TaskNum] = {{false,false},{false,false},{false,false}};
			chan move[AgentNum], initialize;</declaration>
				<template>
					<name>Movement</name>
					<location id="initial">
						<name>initial</name>
						<committed/>
					</location>
					<location id="P0"/>
					<location id="P1"/>
					<location id="F1T0"/>
					<init ref="initial"/>
					<transition>
						<source ref="initial"/>
						<target ref="P0"/>
						<label kind="assignment">x=0</label>
					</transition>
					<transition>
						<source ref="P1"/>
						<target ref="F1T0"/>
						<label kind="synchronisation">move[id]?</label>
						<label kind="assignment">x=0</label>
					</transition>
					<transition>
						<source ref="F1T0"/>
						<target ref="P0"/>
						<label kind="assignment">x=0</label>
					</transition>
				</template>
				<template>
					<name>TaskExe</name>
					<declaration>clock y;</declaration>
					<location id="T0"/>
					<location id="T1"/>
					<init ref="T0"/>
					<transition>
						<source ref="T0"/>
						<target ref="T1"/>
						<label kind="guard">position[id][1]</label>
						<label kind="assignment">y=0</label>
					</transition>
					<transition>
						<source ref="T1"/>
						<target ref="T0"/>
						<label kind="assignment">tf[id][1]=true</label>
					</transition>
					<transition>
						<source ref="T0"/>
						<target ref="T0"/>
						<label kind="guard">y&gt;=1</label>
					</transition>
				</template>
				<template>
					<name>Controller</name>
					<location id="C0"/>
					<init ref="C0"/>
				</template>
				<system>system movement0, taskExe0, control;</system>
				<queries>
					<query>
						<formula>E&lt;&gt; true</formula>
						<comment>old</comment>
					</query>
				</queries>
			</nta>
			""";

	/**
	 * A class rule, so the folder is created before the BeforeClass method runs and is deleted
	 * after all tests.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Output shared read-only by every test; it is filled once in rewriteModel.
	 */
	private static Document written;

	@BeforeClass
	public static void rewriteModel() throws Exception {
		// Only the input file is created here; the output path is just named, so whatever is read
		// back must have been written by create.
		File in = folder.newFile("in.xml"), out = new File(folder.getRoot(), "out.xml");
		Files.writeString(in.toPath(), MODEL);
		// The expected output ties 3 to three agents (movement0..2 and three idle flags), 500 to
		// MAXTIME and 4 to the tf columns 0..3 named in the strategy query.
		TAMAAParser parser = new TAMAAParser(3, 500, 4, in.getPath(), out.getPath());
		// create takes the result of parse, so parse must run first.
		parser.create(parser.parse());
		written = read(out);
	}

	private static Document read(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	private static String at(Document doc, String path) throws Exception {
		// XPath string evaluation yields the text of the first match, or an empty string when
		// nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate(path, doc);
	}

	@Test
	public void declarationGetsMaxTimeIdleAndFunctions() throws Exception {
		String declaration = at(written, "/nta/declaration");
		// The expected task-flag initialiser has every row's first entry set to true, while the
		// input had all false.
		assertTrue(declaration.contains("bool tf[AgentNum][TaskNum] = {{true,false},{true,false},{true,false}};"));
		// The channel declaration is expected to stay but be commented out.
		assertTrue(declaration.contains("//chan move[AgentNum], initialize;"));
		assertTrue(declaration.contains("const int MAXTIME = 500;\nbool idle[AgentNum] = {true,true,true};"));
		assertTrue(declaration.contains("int penalty = 0;"));
		assertTrue(declaration.contains("void punish(int agentID)"));
		assertTrue(declaration.contains("bool isNecessary(int agentID, int taskID)"));
		assertTrue(declaration.contains("bool isReady(int agentID, int currentPosition, int targetPosition)"));
	}

	@Test
	public void movementGetsNewIdsReadinessGuardsAndUncontrollableArrivals() throws Exception {
		String movement = "/nta/template[name='Movement']";
		assertEquals("id0", at(written, movement + "/location[1]/@id"));
		assertEquals("id3", at(written, movement + "/location[4]/@id"));
		// The committed initial location is expected to become id1 and the init location, not id0.
		assertEquals("0", at(written, "count(" + movement + "/location[@id='id0']/committed)"));
		assertEquals("1", at(written, "count(" + movement + "/location[@id='id1']/committed)"));
		assertEquals("id1", at(written, movement + "/init/@ref"));

		String start = movement + "/transition[source/@ref='id0']";
		assertEquals("id1", at(written, start + "/target/@ref"));
		assertEquals("x=0", at(written, start + "/label[@kind='assignment']"));

		String leave = movement + "/transition[source/@ref='id2']";
		assertEquals("id3", at(written, leave + "/target/@ref"));
		// The move transition from id2 is expected to lose its synchronisation label and gain an
		// isReady guard plus a punish call after its existing assignment.
		assertEquals("isReady(id,1,0)", at(written, leave + "/label[@kind='guard']"));
		assertEquals("0", at(written, "count(" + leave + "/label[@kind='synchronisation'])"));
		assertEquals("x=0,punish(id)", at(written, leave + "/label[@kind='assignment']"));
		// An empty string means no controllable attribute, because a missing node evaluates to
		// empty.
		assertEquals("", at(written, leave + "/@controllable"));

		String arrive = movement + "/transition[source/@ref='id3']";
		// The arrival transition is marked uncontrollable and sets the agent back to idle.
		assertEquals("false", at(written, arrive + "/@controllable"));
		assertEquals("x=0,idle[id]=true", at(written, arrive + "/label[@kind='assignment']"));
	}

	@Test
	public void taskGetsRewardNecessityGuardsAndUncontrollableReturns() throws Exception {
		String task = "/nta/template[name='TaskExe']";
		// The reward function is expected to follow the existing clock declaration directly, with
		// no separator.
		assertTrue(at(written, task + "/declaration").startsWith("clock y;void reward()"));
		assertEquals("id0", at(written, task + "/init/@ref"));

		String start = task + "/transition[source/@ref='id0' and target/@ref='id1']";
		// The existing guard is wrapped in parentheses before isNecessary is joined with &&.
		assertEquals("(position[id][1])&&isNecessary(id,1)", at(written, start + "/label[@kind='guard']"));
		assertEquals("y=0,idle[id]=false,reward()", at(written, start + "/label[@kind='assignment']"));
		assertEquals("", at(written, start + "/@controllable"));

		String back = task + "/transition[source/@ref='id1']";
		assertEquals("false", at(written, back + "/@controllable"));
		assertEquals("tf[id][1]=true,idle[id]=true", at(written, back + "/label[@kind='assignment']"));

		// The self-loop from id0 is expected to be written without a target element, so it is
		// picked out by not(target).
		String loop = task + "/transition[source/@ref='id0' and not(target)]";
		assertEquals("(y>=1)&&isNecessary(id,0)", at(written, loop + "/label[@kind='guard']"));
	}

	@Test
	public void queriesAreClearedAndFollowedByStrategyQueries() throws Exception {
		// One kept query plus three added ones.
		assertEquals("4", at(written, "count(/nta/queries/query)"));
		// The input query remains first, but its formula is emptied.
		assertEquals("", at(written, "/nta/queries/query[1]/formula"));
		// The strategy lists each agent's movement and task locations, one iteration entry per
		// agent and every tf pair, row by row, for 3 agents and 4 tasks.
		assertEquals("strategy opt = minE(globalTime + penalty)[<=MAXTIME]{"
				+ "movement0.location, taskExe0.location, movement1.location, taskExe1.location, "
				+ "movement2.location, taskExe2.location, iteration[0], iteration[1], iteration[2], "
				+ "tf[0][0],tf[0][1],tf[0][2],tf[0][3],tf[1][0],tf[1][1],tf[1][2],tf[1][3],"
				+ "tf[2][0],tf[2][1],tf[2][2],tf[2][3]}->{}:<> ((forall(i:int[0,AgentNum-1]) iteration[i]>=MaxIteration))",
				at(written, "/nta/queries/query[2]/formula"));
		assertEquals("saveStrategy(\"output/path.out\", opt)", at(written, "/nta/queries/query[3]/formula"));
		assertEquals("A<> ((forall(i:int[0,AgentNum-1]) iteration[i]>=MaxIteration)) under opt",
				at(written, "/nta/queries/query[4]/formula"));
	}

	@Test
	public void otherTemplatesAndSystemAreKept() throws Exception {
		String controller = "/nta/template[name='Controller']";
		assertEquals("C0", at(written, controller + "/location/@id"));
		assertEquals("C0", at(written, controller + "/init/@ref"));
		// The system line is expected unchanged even though it names only movement0 and taskExe0.
		assertEquals("system movement0, taskExe0, control;", at(written, "/nta/system"));
	}

	@Test
	public void mainRewritesShippedModel() throws Exception {
		// A relative path, so the test depends on the working directory holding the model folder.
		File out = new File("model/mcrl.xml");
		// Deleting first makes sure the file read below was written by this run of main.
		out.delete();
		// With no arguments, the assertions below expect two agents, MAXTIME 3000 and at least
		// five task columns.
		TAMAAParser.main(new String[0]);
		Document doc = read(out);

		String declaration = at(doc, "/nta/declaration");
		assertTrue(declaration.contains("const int MAXTIME = 3000;"));
		assertTrue(declaration.contains("bool idle[AgentNum] = {true,true};"));
		String movement = "/nta/template[name='Movement']";
		// The init reference must equal the new id given to the location named P0.
		assertEquals(at(doc, movement + "/location[name='P0']/@id"), at(doc, movement + "/init/@ref"));
		String strategy = at(doc, "/nta/queries/query[2]/formula");
		assertTrue(strategy.contains("movement1.location"));
		assertTrue(strategy.contains("tf[1][4]"));
	}
}
