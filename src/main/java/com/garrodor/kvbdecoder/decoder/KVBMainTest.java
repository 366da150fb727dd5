/*
 * Builds a fixed set of sample encoded messages, each tagged with an origin label, an id, an event
 * type, an expected sequence string and train category/direction, then decodes them all with the
 * shared decoder and prints each result. The decoder first loads its definitions from an XML
 * folder; after that, every event is passed with its bytes and a small train-info JSON string to
 * the decoder, and the label and returned JSON are printed. Two static helpers convert between
 * broken-down date fields and millisecond values, measuring offsets from a fixed reference.
 */
package com.garrodor.kvbdecoder.decoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KVBMainTest {
	
	/**
	 * One sample case: the raw message plus the metadata used to build its printable label and the
	 * train-info string the decoder receives.
	 */
	private static class TestEvent{
		private static final String SEPARATOR = "_";
		private String origin, eventType, xSequence ;
		private int id, trainCategory, trainDirection ;
		private Date time ;
		private long absoluteTime ;
		/**
		 * The caller's array is stored as given, with no copy, and getMessage hands back that same
		 * reference.
		 */
		private byte[] message ;
		
		public TestEvent(final byte[] eventMessage, final String eventOrigin, final int eventId, final String eventEventType,
				final String eventXSequence, final int eventTrainCategory, final int eventTrainDirection,
				final int year, final int month, final int day, final int hours, final int minutes, final int seconds){
			message = eventMessage ; 
			origin = eventOrigin ;
			id = eventId ;
			eventType = eventEventType ;
			xSequence = eventXSequence ;
			trainCategory = eventTrainCategory ;
			trainDirection = eventTrainDirection ;
			// The deprecated Date constructor reads year as an offset from 1900 and month as
			// zero-based, so these arguments are read differently here than in
			// getAbsoluteTimeFromDate, which subtracts one from month.
			time = new Date(year, month, day, hours, minutes, seconds) ;
			absoluteTime = KVBMainTest.getAbsoluteTimeFromDate(year, month, day, hours, minutes, seconds) ;
		}
		
		public String getName(){
			// Joins origin and id directly, then category, event type and sequence with
			// underscores; for example "SAM", 577, category 3, "123", "6-9-15" gives
			// "SAM577_C3_123_6-9-15".
			return origin + id + SEPARATOR + "C" + trainCategory + SEPARATOR + eventType + SEPARATOR + xSequence ;
		}
		
		public String getTrainInfo(){
			// Produces a single-quoted JSON-like map, e.g. category 3 and direction 1 give
			// {'category':3,'way':1}; both values are written unquoted as numbers.
			return String.format("{'%s':%s,'%s':%s}","category",String.valueOf(trainCategory), "way", String.valueOf(trainDirection)) ;
		}
		
		public byte[] getMessage(){
			return message ;
		}	
	}
	
	/**
	 * Returns the fixed constant below shifted by the time between a reference moment and the
	 * given fields, with month taken as 1-based; for 2010, 8, 31, 0, 40, 46 the gap from the
	 * reference (day 30 of month index 7 at 11:32:06) is 13h08m40s, so the result is 1283167926000
	 * + 47320000 = 1283215246000.
	 */
	public static long getAbsoluteTimeFromDate(final int year, final int month, final int day, final int hours, final int minutes, final int seconds){
		// Starts from the current moment, so any field not set below, such as milliseconds, comes
		// from when this line runs.
		Date absoluteTimeDate = new Date() ;
		absoluteTimeDate.setYear(2010) ;
		absoluteTimeDate.setMonth(7) ;
		absoluteTimeDate.setDate(30) ;
		absoluteTimeDate.setHours(11) ;
		absoluteTimeDate.setMinutes(32) ;
		absoluteTimeDate.setSeconds(6) ;
		// Only the difference between the two Date objects is used; the reference Date never
		// contributes its own absolute value.
		long absoluteTimeInMillisec = 1283167926000L ;
		
		Date testTimeDate = new Date() ;
		// setYear also treats its argument as an offset from 1900, but both Dates are set the same
		// way, so that shift drops out of the difference.
		testTimeDate.setYear(year);
		// Converts the 1-based month argument to the zero-based field that setMonth expects,
		// matching the reference date's setMonth(7).
		testTimeDate.setMonth(month-1);
		testTimeDate.setDate(day);
		testTimeDate.setHours(hours);
		testTimeDate.setMinutes(minutes);
		testTimeDate.setSeconds(seconds);
		
		// Both Dates are built in the default time zone, so the difference is measured in the same
		// zone as their fields.
		final long difference = testTimeDate.getTime() - absoluteTimeDate.getTime() ;
		return absoluteTimeInMillisec + difference ;
	}
	
	/**
	 * Turns a millisecond value back into Date.toString text, moved two hours earlier; setHours
	 * accepts a negative hour and rolls back, so an hour of 1 becomes -1 and prints as 23 on the
	 * previous day.
	 */
	public static String getDateFromAbsoluteTime(final long time){
		Date d = new Date(time) ;
		int hours = d.getHours() - 2 ;
		d.setHours(hours) ;
		return d.toString() ;
	}
	
	
	public static void main(final String[] args){
		// The decoder comes from a static accessor rather than a constructor.
		KVBDecoder decoder = KVBDecoder.getDecoderInstance() ;
		// Definitions are loaded once, before any decode call; the path is passed inside a
		// single-quoted JSON-like string and the returned text is printed.
		System.out.println(decoder.loadXmlToJSON(String.format("{'%s':'%s'}", "xmlPath","./xml/")));

		// Each byte array is used as the message of exactly one TestEvent; the array name matches
		// the origin and id given with it.
		final byte FAIVELAY1[] = new byte[] {0x75, 0x33, 0x03, (byte) 0xCA, 0x00, 0x6D, (byte) 0xE1, 0x61, (byte) 0xA0, (byte) 0x94, 0x00, (byte) 0xE1, 0x62, 0x48} ;
		final byte SAM577[] = new byte[] {0x75, 0x7B, 0x04, (byte) 0xC7, 0x00, 0x35, 0x22, 0x6C, (byte) 0x80, (byte) 0x96, 0x12, (byte) 0xFF, (byte) 0xF2, 0x23} ;
		final byte SAM607[] = new byte[] {0x75, 0x2E, 0x05, 0x16, 0x00, 0x23, 0x23, 0x7C, (byte) 0x80, 0x54, 0x32, (byte) 0xFF, (byte) 0xF2, 0x16} ;
		final byte SAM608[] = new byte[] {0x75, 0x42, 0x05, 0x20, 0x00, 0x21, 0x24, 0x54, 0x30, 0x7C, (byte) 0x82, (byte) 0xFF, (byte) 0xF2, 0x16} ;
		final byte SAM916[] = new byte[] {0x75, 0x30, 0x02, (byte) 0xB8, 0x00, 0x4E, (byte) 0x86, 0x4E, (byte) 0xD0, (byte) 0x95, (byte) 0xD2, (byte) 0xFF, (byte) 0xF2, 0x33} ;
		final byte SAM929[] = new byte[] {0x75, 0x71, 0x03, 0x06, 0x00, 0x4C, (byte) 0x89, 0x5C, 0x71, (byte) 0xFF, (byte) 0xF2, (byte) 0xFF, (byte) 0xF2, 0x32} ;
		final byte SAM1531[] = new byte[] {0x75, 0x30, 0x06, (byte) 0xBD, 0x00, 0x6E, 0x6F, 0x32, 0x31, (byte) 0xFF, (byte) 0xF2, (byte) 0xFF, (byte) 0xF2, 0x49} ;
		final byte SAM3919[] = new byte[] {0x75, 0x14, 0x04, (byte) 0xA3, 0x00, 0x0C, (byte) 0xAB, 0x1E, (byte) 0xE0, (byte) 0x91, 0x22, (byte) 0xFF, (byte) 0xF2, 0x08} ;
		final byte SAM1777[] = new byte[] {0x75, 0x7C, 0x01, (byte) 0xB0, 0x00, 0x72, (byte) 0xE8, 0x35, 0x40, (byte) 0x82, 0x02, (byte) 0xFF, (byte) 0xF2, 0x4B} ;
		final byte SAM2149[] = new byte[] {0x75, 0x74, 0x00, 0x54, 0x00, 0x70, 0x75, 0x4C, (byte) 0xC0, (byte) 0x96, 0x00, (byte) 0xEC, (byte) 0x92, 0x4A} ;
		final byte SAM1725[] = new byte[] {0x75, 0x43, 0x01, 0x2B, 0x00, 0x4A, (byte) 0xC9, 0x54, (byte) 0xD0, 0x54, (byte) 0xD2, (byte) 0xFF, (byte) 0xF2, 0x30} ;
		final byte SAM2499[] = new byte[] {0x75, (byte) 0x80, 0x05, 0x3B, 0x00, 0x76, (byte) 0xC3, 0x65, (byte) 0xE0, (byte) 0x80, 0x00, (byte) 0x95, 0x62, 0x4E} ;
		final byte SAM2824[] = new byte[] {0x75, 0x27, 0x03, 0x2C, 0x00, 0x75, 0x2C, 0x72, 0x20, 0x72, 0x32, (byte) 0xFF, (byte) 0xF2, 0x4D} ;
		
		// TestEvent copies these ints when constructed, so later reassignments below only affect
		// events added after them.
		int trainCategory = 3 ;
		int trainDirection = 1 ;
		
		// Generate List<Event>
		List<TestEvent> events = new ArrayList<KVBMainTest.TestEvent>() ;
		// All-zero date arguments make both Date computations roll out-of-range fields into
		// neighbouring ones rather than fail.
		events.add(new TestEvent(FAIVELAY1, "ACME", 1, "123", "6-9-14", trainCategory, trainDirection, 0, 0, 0, 0, 0, 0)) ;
		events.add(new TestEvent(SAM577, "SAM", 577, "123", "6-9-15", trainCategory, trainDirection, 2010, 8, 31, 0, 40, 46)) ;
		events.add(new TestEvent(SAM607, "SAM", 607, "123", "7-5-15", trainCategory, trainDirection, 2010, 8, 31, 0, 43, 24)) ;
		events.add(new TestEvent(SAM608, "SAM", 608, "123", "5-7-15", trainCategory, trainDirection, 2010, 8, 31, 0, 43, 44)) ;
		events.add(new TestEvent(SAM916, "SAM", 916, "123", "4-9-15", trainCategory, trainDirection, 2010, 8, 31, 1, 23, 12)) ;
		events.add(new TestEvent(SAM929, "SAM", 929, "123", "5-15-15", trainCategory, trainDirection, 2010, 8, 31, 1, 25, 48)) ;
		events.add(new TestEvent(SAM1531, "SAM", 1531, "123", "3-15-15", trainCategory, trainDirection, 2010, 8, 31, 2, 57, 30)) ;
		events.add(new TestEvent(SAM3919, "SAM", 3919, "123", "1-9-15", trainCategory, trainDirection, 2010, 8, 31, 7, 39, 34)) ;
		events.add(new TestEvent(SAM1777, "SAM", 1777, "123", "3-8-15", trainCategory, trainDirection, 2010, 8, 31, 3, 14, 24)) ;
		events.add(new TestEvent(SAM2149, "SAM", 2149, "123", "4-9-14", trainCategory, trainDirection, 2010, 8, 31, 4, 2, 48)) ;
		events.add(new TestEvent(SAM1725, "SAM", 1725, "123", "5-5-15", trainCategory, trainDirection, 2010, 8, 31, 3, 9, 58)) ;
		events.add(new TestEvent(SAM2499, "SAM", 2499, "123", "6-8-9", trainCategory, trainDirection, 2010, 8, 31, 4, 44, 38)) ;
		events.add(new TestEvent(SAM2824, "SAM", 2824, "123", "7-7-15", trainCategory, trainDirection, 2010, 8, 31, 5, 27, 4)) ;
		
		// Only the next event is built with category 4; the value is set back to 3 before the
		// following group.
		trainCategory = 4 ;
		
		final byte SAM142754[] = new byte[]{0x75, 0x45, 0x02, 0x52, 0x00, 0x0E, (byte) 0xD4, 0x1E, (byte) 0xE0, (byte) 0x9E, 0x00,(byte)  0xEC, (byte) 0x92,	0x09} ;
		
		// This event alone carries date fields from a different year than the others.
		events.add(new TestEvent(SAM142754, "SAM", 142754, "123", "1-9-14", trainCategory, trainDirection, 2009, 8, 21, 11, 19, 48)) ;
		
		trainCategory = 3 ;
		// This group of messages is added with event type "45" and longer sequence strings.
		final byte FAIVELAY2[] = new byte[] {0x76, 0x60, 0x00, 0x51, 0x00, 0x70, 0x74, 0x6B, 0x10, (byte) 0x80, 0x40, (byte) 0x80, 0x60, (byte) 0x80, 0x00, (byte) 0xE5, 0x62, 0x48} ;
		final byte SAM913[] = new byte[] {0x76, 0x28, 0x02, (byte) 0xB7, 0x00, 0x4E, (byte) 0x85, 0x3B, 0x10, (byte) 0x80, 0x00, (byte) 0x80, 0x40, (byte) 0x89, (byte) 0x92, (byte) 0xFF, (byte) 0xF2, 0x33} ;
		final byte SAM4068[] = new byte[] {0x76, 0x30, 0x03, 0x4B, 0x00, 0x72, (byte) 0xD3, 0x3B, 0x10, (byte) 0x80, (byte) 0x90, (byte) 0xD4, 0x60, (byte) 0x80, 0x02, (byte) 0xFF, (byte) 0xF2, 0x4B};
		final byte SAM2143[] = new byte[] {0x76, 0x42, 0x00, 0x38, 0x00, 0x71, 0x72, 0x6B, 0x70, (byte) 0x80, 0x00, (byte) 0x87, (byte) 0xA0, (byte) 0x80, 0x00, (byte) 0x93, 0x62, 0x4A} ;
		final byte SAM3457[] = new byte[] {0x76, 0x31, 0x05, 0x72, 0x00, 0x75, 0x1F, 0x6B, 0x20, (byte) 0x80, 0x00, (byte) 0xD0, 0x60, (byte) 0x80, 0x00, (byte) 0x93, (byte) 0x92, 0x4E} ;
		final byte SAM2170[] = new byte[] {0x76, 0x21, 0x00, (byte) 0x99, 0x00, 0x68, 0x7C, 0x64, 0x60, (byte) 0x80, 0x00, (byte) 0x93, 0x00, (byte) 0xE3, 0x72, (byte) 0xFF, (byte) 0xF2, 0x45} ;
		final byte SAM4091[] = new byte[] {0x76, 0x53, 0x03, 0x7B, 0x00, 0x6C, (byte) 0xD9, 0x6B, 0x10, (byte) 0x80, 0x06, (byte) 0x80, 0x60, (byte) 0x80, 0x00, (byte) 0xE5, 0x62, 0x48} ;
		
		// Zero date arguments here too, as in the first event of the earlier group.
		events.add(new TestEvent(FAIVELAY2, "ACME", 2, "45", "6-8-8-8-14", trainCategory, trainDirection, 0, 0, 0, 0, 0, 0)) ;
		events.add(new TestEvent(SAM913, "SAM", 913, "45", "3-8-8-8-15", trainCategory, trainDirection, 2010, 8, 31, 1, 23, 10)) ;
		events.add(new TestEvent(SAM4068, "SAM", 4068, "45", "3-8-13-8-15", trainCategory, trainDirection, 2010, 8, 31, 8, 28, 6)) ;
		events.add(new TestEvent(SAM2143, "SAM", 2143, "45", "6-8-8-8-9", trainCategory, trainDirection, 2010, 8, 31, 4, 1, 52)) ;
		events.add(new TestEvent(SAM3457, "SAM", 3457, "45", "6-8-13-8-9", trainCategory, trainDirection, 2010, 8, 31, 6, 46, 28)) ;
		events.add(new TestEvent(SAM2170, "SAM", 2170, "45", "6-8-9-14", trainCategory, trainDirection, 2010, 8, 31, 4, 5, 6)) ;
		events.add(new TestEvent(SAM4091, "SAM", 4091, "45", "6-8-8-8-14", trainCategory, trainDirection, 2010, 8, 31, 8, 28, 6)) ;
		
		// Category 5 applies only to the single event added right after.
		trainCategory = 5 ;
		final byte FAIVELAY2bis[] = new byte[] {0x76, 0x00, 0x03, 0x33, 0x00, 0x00, 0x01, 0x6B, 0x30, (byte)0x87, 0x70, (byte)0xD8, (byte)0x80, (byte)0x89, (byte)0x90, (byte)0xEB, (byte)0xC2, (byte)0xFF} ;
		// Shares id 2 and event type "45" with an earlier event but uses a different origin label,
		// so its printed name still differs.
		events.add(new TestEvent(FAIVELAY2bis, "ACME2bis", 2, "45", "6-8-13-8-14", trainCategory, trainDirection, 0, 0, 0, 0, 0, 0)) ;
		
		// Category 0 applies to every remaining event, including the one added last.
		trainCategory = 0 ;
		
		// Declared with its group but added only at the end, after the direction changes to 2.
		final byte FAIVELAY3[] = new byte[] {0x78,0x01,0x03,(byte)0x95,0x00,0x28,0x0E,0x1A,(byte)0xA6,0x00,0x02,0x44,0x5A,(byte)0xA4,0x00,0x02,0x24,0x0F,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF} ;
		final byte SAM458[] = new byte[] {0x78,0x5E,0x03,(byte)0xDD,0x00,0x13,0x05,0x1A,(byte)0xA4,0x00,0x02,0x22,0x0F,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF} ;
		final byte SAM1740[] = new byte[] {0x78,0x7B,0x01,0x54,0x00,0x56,(byte)0xD2,0x11,(byte)0xAA,0x00,0x02,0x00,0x45,(byte)0x80,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF} ;
		final byte SAM2604[] = new byte[] {0x78,0x54,0x06,(byte)0x91, 0x00,0x76,(byte)0xE6,0x0B,0x5D,0x00,0x01,0x0F,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF, (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF} ;
		final byte SAM476[] = new byte[] {0x78,0x65,0x03,(byte)0x81,0x00,0x26,0x0C,0x15,(byte)0xDE,(byte)0xA2,0x40,(byte)0xA2,(byte)0xDE,0x08,0x04,0x11,(byte)0xB8,(byte)0x81,(byte)0xCC,(byte)0xD0, (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF} ;
		
		events.add(new TestEvent(SAM458, "SAM", 458, "N2", "3-8-8-8", trainCategory, trainDirection, 2010, 8, 31, 0, 26, 46)) ;
		events.add(new TestEvent(SAM1740, "SAM", 1740, "N2", "6-8-8-8-9-14", trainCategory, trainDirection, 2010, 8, 31, 3, 11, 20)) ;
		events.add(new TestEvent(SAM2604, "SAM", 2604, "N2", "6-8-9", trainCategory, trainDirection, 2010, 8, 31, 4, 56, 2)) ;
		// The sequence string here is a word rather than a dash-separated list, and it only
		// appears in the printed name.
		events.add(new TestEvent(SAM476, "SAM", 476, "N2", "multiPI", trainCategory, trainDirection, 2010, 8, 31, 0, 29, 54)) ;
		
		// From here the direction is 2, so only the final event is built with it.
		trainDirection = 2 ;
		// An empty sequence string makes this event's name end with a trailing underscore.
		events.add(new TestEvent(FAIVELAY3, "ACME", 2, "N2", "", trainCategory, trainDirection, 0, 0, 0, 0, 0, 0)) ;
		
		// Decode Events
		for(final TestEvent e : events){
			// Decodes in the order the events were added and prints the label, a colon and
			// whatever string the decoder returns.
			System.out.println(e.getName() + " : " + decoder.decodeEventToJSON(e.getMessage(), e.getTrainInfo())) ;
		}
	}
}
