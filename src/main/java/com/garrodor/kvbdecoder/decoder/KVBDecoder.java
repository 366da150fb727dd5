/*
 * Turns raw event bytes into JSON, using an XML definition picked by the event's first byte and
 * reading its fields bit by bit. loadXmlToJSON parses every .xml file of a folder into a map from
 * type to root element. decodeEventToJSON loads the default folder when that map is empty, checks
 * the type and length, adds the train info, then hands the fields to readFields, which recurses
 * into groups. All calls through getDecoderInstance share one instance and so one definitions map.
 */
package com.garrodor.kvbdecoder.decoder;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decodes KVB events with the message definitions read from the XML files of a folder. Each file
 * holds one message kind: its first byte, name and length, then its fields in order with their
 * sizes in bits.
 */
public class KVBDecoder {

	/** Loaded by decodeEventToJSON when nothing was loaded before, as KVBMainTest names it. */
	private static final String DEFAULT_XML_PATH = "./xml/";

	/**
	 * Created on the first call of getDecoderInstance and returned by every later call.
	 */
	private static KVBDecoder instance ;

	/** The message definitions, by first byte. */
	private Map<Integer, Element> definitions = new TreeMap<Integer, Element>() ;

	/**
	 * Package-private: tests in this package build fresh instances whose definitions start empty.
	 */
	KVBDecoder(){
	}

	public static KVBDecoder getDecoderInstance(){
		if (instance == null) {
			instance = new KVBDecoder() ;
		}
		return instance ;
	}

	/**
	 * The checked failures of the public methods come back in this shape instead of as exceptions.
	 */
	private static String error(final String message){
		return new JSONObject().put("error", message).toString() ;
	}

	/**
	 * Reads the definitions from the XML files of the folder given as {'xmlPath':'./xml/'} and
	 * keeps them for decoding. Returns each kind loaded, or an error that leaves the definitions
	 * loaded before as they were.
	 */
	public String loadXmlToJSON(final String jsonXmlPath){
		final String xmlPath ;
		try {
			xmlPath = new JSONObject(jsonXmlPath).getString("xmlPath") ;
		} catch (JSONException e) {
			return error("argument invalide : " + e.getMessage()) ;
		}
		// listFiles gives null when the path is not a readable folder; the suffix test is
		// case-sensitive.
		final File[] files = new File(xmlPath).listFiles((dir, name) -> name.endsWith(".xml")) ;
		if (files == null || files.length == 0) {
			return error("dossier introuvable ou sans définition XML : " + xmlPath) ;
		}
		// Sorting fixes the order of the loaded array, and when two files share a type the later
		// name overwrites the earlier in the map.
		Arrays.sort(files) ;
		final Map<Integer, Element> loaded = new TreeMap<Integer, Element>() ;
		final JSONArray kinds = new JSONArray() ;
		for (final File file : files) {
			try {
				final Element message = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement() ;
				// Integer.decode takes hex as well as decimal, so type="0x75" gives 117.
				final int type = Integer.decode(message.getAttribute("type")) ;
				loaded.put(type, message) ;
				kinds.put(new JSONObject().put("type", type).put("name", message.getAttribute("name"))
						.put("length", Integer.parseInt(message.getAttribute("length")))) ;
			} catch (Exception e) {
				return error("définition XML invalide " + file + " : " + e.getMessage()) ;
			}
		}
		definitions = loaded ;
		return new JSONObject().put("loaded", kinds).toString() ;
	}

	/**
	 * Decodes an event with the definition of its first byte. The train info is given as
	 * {'category':3,'way':1}. Returns the kind's name, its fields and the train info, or an error.
	 */
	public String decodeEventToJSON(final byte[] encodedEvent, final String jsonTrainInfo){
		// On a fresh decoder this loads ./xml/; if the map is still empty afterwards, the load's
		// own error JSON is returned as is.
		if (definitions.isEmpty()) {
			final String loaded = loadXmlToJSON(new JSONObject().put("xmlPath", DEFAULT_XML_PATH).toString()) ;
			if (definitions.isEmpty()) {
				return loaded ;
			}
		}
		// Masking makes the byte unsigned, so 0x80 gives 128 rather than -128; an empty event gets
		// -1 instead of an index error.
		final int type = encodedEvent.length > 0 ? encodedEvent[0] & 0xFF : -1 ;
		final Element message = definitions.get(type) ;
		if (message == null) {
			return error("type d'événement inconnu, premier octet : " + type) ;
		}
		final int length = Integer.parseInt(message.getAttribute("length")) ;
		if (encodedEvent.length != length) {
			return error(String.format("longueur de %d octets au lieu de %d pour le type %s",
					encodedEvent.length, length, message.getAttribute("name"))) ;
		}
		final JSONObject result = new JSONObject().put("name", message.getAttribute("name")) ;
		try {
			final JSONObject trainInfo = new JSONObject(jsonTrainInfo) ;
			result.put("category", trainInfo.getInt("category")).put("way", trainInfo.getInt("way")) ;
		} catch (JSONException e) {
			return error("informations train invalides : " + e.getMessage()) ;
		}
		// Reading starts at bit 0, so the definition's fields must also cover the type byte.
		readFields(message, encodedEvent, 0, result) ;
		return result.toString() ;
	}

	/**
	 * Reads the fields defined under parent from the given bit of the event into values, most
	 * significant bit first. Returns the bit that follows them.
	 */
	private static int readFields(final Element parent, final byte[] event, int bit, final JSONObject values){
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue ;
			}
			final Element field = (Element) node ;
			final String name = field.getAttribute("name") ;
			if (field.getTagName().equals("group")) {
				final JSONArray groups = new JSONArray() ;
				// Each of the count copies reads into its own object, and bit carries over so each
				// copy starts where the previous one ended; a count of 0 gives an empty array.
				for (int i = Integer.parseInt(field.getAttribute("count")); i > 0; i--) {
					final JSONObject group = new JSONObject() ;
					bit = readFields(field, event, bit, group) ;
					groups.put(group) ;
				}
				values.put(name, groups) ;
			} else if (field.getTagName().equals("data")) {
				// The data runs up to the filler that fills the message to its end.
				final byte filler = Integer.decode(field.getAttribute("filler")).byteValue() ;
				int end = event.length ;
				// Trailing filler bytes are dropped, but never past the byte where the data
				// starts, so an all-filler tail gives "".
				while (end > bit / 8 && event[end - 1] == filler) {
					end-- ;
				}
				final StringBuilder hex = new StringBuilder() ;
				for (int i = bit / 8; i < end; i++) {
					hex.append(String.format("%02X", event[i])) ;
				}
				values.put(name, hex.toString()) ;
				// Data always takes the rest of the event, so the bit returned is the event length
				// times 8.
				bit = event.length * 8 ;
			} else {
				final int bits = Integer.parseInt(field.getAttribute("bits")) ;
				long value = 0 ;
				for (int end = bit + bits; bit < end; bit++) {
					// Reads MSB first: bit 10 is byte 1, shifted right by 7-2=5. A 4-bit field at
					// bit 4 of 0x75 (0111 0101) gives 0101 = 5.
					value = (value << 1) | ((event[bit / 8] >> (7 - bit % 8)) & 1) ;
				}
				// A raw 3 with scale 10 is stored as 30; without scale the raw value is kept.
				values.put(name, field.hasAttribute("scale") ? value * Long.parseLong(field.getAttribute("scale")) : value) ;
			}
		}
		return bit ;
	}
}
