package maniaserver;

import java.util.Map;

/** Calls of the replacement server (see ManiaServer). */
class PointCalls {
	static void register(Map<String, ManiaServer.Call> calls) {
	}
}
