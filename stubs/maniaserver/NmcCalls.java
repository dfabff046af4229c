package maniaserver;

import java.util.Map;

/** Calls of the replacement server (see ManiaServer). */
class NmcCalls {
	static void register(Map<String, ManiaServer.Call> calls) {
	}
}
