/*
 * Command-line entry point that takes a decoder operation name as its first argument, runs it with
 * the remaining arguments on the shared decoder instance and prints the JSON result. A wrong
 * argument count prints usage for that operation; no arguments or an unknown name print usage for
 * both.
 */
package com.garrodor.kvbdecoder.decoder;

public class KVBMain {

	private static final String METHOD_LOADXMLTOJSON = "loadXmlToJSON";
	private static final String[] METHOD_LOADXMLTOJSON_ARGS = new String[] { "String jsonXmlPath" };
	private static final String METHOD_DECODEEVENTTOJSON = "decodeEventTOJSON";
	private static final String[] METHOD_DECODEEVENTTOJSON_ARGS = new String[] { "byte[] encodedEvent", "String jsonTrainInfo" };

	private static void printMethodDetails(String methodName) {
		// Any name other than the load operation falls back to the decode argument list.
		String[] args = methodName.equals(METHOD_LOADXMLTOJSON) ? METHOD_LOADXMLTOJSON_ARGS : METHOD_DECODEEVENTTOJSON_ARGS;
		String argsPattern = "";
		// Builds one quoted placeholder per argument, e.g. two arguments give "'%s', '%s'", which
		// the array then fills.
		for(int i=0; i<args.length; i++) {
			if (i>0) {
				argsPattern += ", ";
			}
			argsPattern += "'%s'";
		}
		System.out.println(String.format("'%s' ; exactement %s argument(s): %s ; retour: JSON",
				methodName, args.length, String.format(argsPattern, args)));
	}
	
	public static void main(String[] args) {
		boolean listMethods = false;
		
		if (args.length==0) {
			System.out.println(String.format("Une méthode du décodeur KVB est attendue.\n"));
			listMethods = true;
			
		} else {

			String methodName = args[0];
			KVBDecoder decoder = KVBDecoder.getDecoderInstance();
            System.out.println(methodName);
            System.out.println(METHOD_LOADXMLTOJSON);

			if (methodName.equals(METHOD_LOADXMLTOJSON)) {
				if (args.length==2) {
					System.out.println( decoder.loadXmlToJSON(args[1]) );
				} else {
					printMethodDetails(methodName);
				}
				
			} else if (methodName.equals(METHOD_DECODEEVENTTOJSON)) {
				if (args.length==3) {
					// The event bytes come from the command-line string, encoded with the platform
					// default charset.
					System.out.println(decoder.decodeEventToJSON(args[1].getBytes(), args[2]));
				} else {
					printMethodDetails(methodName);
				}

			} else {
				System.out.println(String.format("'%s' n'est pas une méthode du décodeur KVB.\n", methodName));
				listMethods = true;
			}

		}
		
		// Set only when no name or an unknown name was given.
		if (listMethods) {
			printMethodDetails(METHOD_LOADXMLTOJSON);
			printMethodDetails(METHOD_DECODEEVENTTOJSON);
		}
	}

}
