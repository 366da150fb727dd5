package com.garrodor.kvbdecoder.decoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KVBDecoderTest {

	private static final String TRAIN_INFO = "{'category':3,'way':1}";
	/** 75 7B 04 47 21 35 22 | 6C 10 56 12 7F 72 | 23, X values 6-5-7. */
	private static final String TEXT_EVENT = "u{\u0004G!5\"l\u0010V\u0012\u007Fr#";

	/** Runs a program's main and returns what it printed. */
	private static String run(final Runnable program){
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	private static String xValues(final JSONObject decoded){
		final List<String> xs = new ArrayList<String>();
		decoded.getJSONArray("groups").forEach(group -> xs.add(String.valueOf(((JSONObject) group).getInt("x"))));
		return String.join("-", xs);
	}

	@Test
	void mainPrintsUsage(){
		final String usage = "'loadXmlToJSON' ; exactement 1 argument(s): 'String jsonXmlPath' ; retour: JSON";
		final String decodeUsage = "'decodeEventTOJSON' ; exactement 2 argument(s): 'byte[] encodedEvent', 'String jsonTrainInfo' ; retour: JSON";
		final String none = run(() -> KVBMain.main(new String[0]));
		assertTrue(none.contains("attendue") && none.contains(usage) && none.contains(decodeUsage), none);
		final String unknown = run(() -> KVBMain.main(new String[] {"foo"}));
		assertTrue(unknown.contains("'foo' n'est pas") && unknown.contains(decodeUsage), unknown);
		final String wrongCount = run(() -> KVBMain.main(new String[] {"decodeEventTOJSON", "x"}));
		assertTrue(wrongCount.contains(decodeUsage) && !wrongCount.contains(usage), wrongCount);
	}

	@Test
	void mainLoadsDefinitions(){
		final String[] lines = run(() -> KVBMain.main(new String[] {"loadXmlToJSON", "{'xmlPath':'./xml/'}"})).split("\n");
		final JSONArray kinds = new JSONArray("[{'type':117,'name':'123','length':14},{'type':118,'name':'45','length':18},{'type':120,'name':'N2','length':30}]");
		assertTrue(kinds.similar(new JSONObject(lines[lines.length - 1]).getJSONArray("loaded")), lines[lines.length - 1]);
		final String missing = run(() -> KVBMain.main(new String[] {"loadXmlToJSON", "{'xmlPath':'./nope/'}"}));
		assertTrue(missing.contains("\"error\":\"dossier introuvable ou sans définition XML : ./nope/\""), missing);
	}

	@Test
	void mainDecodesEvent(){
		final String[] lines = run(() -> KVBMain.main(new String[] {"decodeEventTOJSON", TEXT_EVENT, TRAIN_INFO})).split("\n");
		final JSONObject decoded = new JSONObject(lines[lines.length - 1]);
		assertEquals("123", decoded.getString("name"));
		assertEquals("6-5-7", xValues(decoded));
		assertEquals(1554, decoded.getJSONArray("groups").getJSONObject(1).getInt("value"));
		assertEquals(2190, decoded.getInt("secondsInHour"));
		assertEquals(35, decoded.getInt("lastByte"));
		assertEquals(3, decoded.getInt("category"));
		assertEquals(1, decoded.getInt("way"));
		final String shortEvent = run(() -> KVBMain.main(new String[] {"decodeEventTOJSON", "u{\u0004", TRAIN_INFO}));
		assertTrue(shortEvent.contains("longueur de 3 octets au lieu de 14 pour le type 123"), shortEvent);
	}

	@Test
	void mainTestDecodesEveryRecordedEvent(){
		final String printed = run(() -> KVBMainTest.main(new String[0]));
		final Matcher line = Pattern.compile("(?m)^(\\w+)_C(\\d)_(\\w+)_([\\w-]*) : (.*)$").matcher(printed);
		int events = 0;
		while (line.find()) {
			events++;
			final JSONObject decoded = new JSONObject(line.group(5));
			assertFalse(decoded.has("error"), line.group());
			assertEquals(line.group(3), decoded.getString("name"));
			assertEquals(Integer.parseInt(line.group(2)), decoded.getInt("category"));
			if (decoded.has("groups")) {
				// A trailing 15 may be left out of the name, as in SAM2170_C3_45_6-8-9-14.
				assertTrue((xValues(decoded) + "-").startsWith(line.group(4) + "-"), line.group());
			}
		}
		assertEquals(27, events);
		assertTrue(printed.contains("SAM577_C3_123_6-9-15 : ") && printed.contains("\"secondsInHour\":2446"));
		assertTrue(printed.contains("\"data\":\"1AA40002220F\""), printed);
	}

	@Test
	void decodeErrors(){
		// A decoder with nothing loaded loads ./xml/ itself.
		final KVBDecoder decoder = new KVBDecoder();
		final byte[] unknown = TEXT_EVENT.getBytes();
		unknown[0] = 0x77;
		assertTrue(decoder.decodeEventToJSON(unknown, TRAIN_INFO).contains("type d'événement inconnu, premier octet : 119"));
		assertTrue(decoder.decodeEventToJSON(TEXT_EVENT.getBytes(), "{'category':3}").contains("informations train invalides"));
		assertTrue(decoder.decodeEventToJSON(TEXT_EVENT.getBytes(), TRAIN_INFO).contains("\"name\":\"123\""));
	}

	@Test
	void loadErrors(@TempDir final Path folder) throws Exception {
		final KVBDecoder decoder = new KVBDecoder();
		assertTrue(decoder.loadXmlToJSON("{'path':'./xml/'}").contains("argument invalide"));
		Files.writeString(folder.resolve("bad.xml"), "<message type=\"0x75\"");
		final String badXml = decoder.loadXmlToJSON(new JSONObject().put("xmlPath", folder.toString()).toString());
		assertTrue(badXml.contains("définition XML invalide") && badXml.contains("bad.xml"), badXml);
	}
}
