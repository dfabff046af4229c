package maniaserver;

import java.util.Map;

/** Calls of the replacement server (see ManiaServer). */
class ChatTalkCalls {
	static void register(Map<String, ManiaServer.Call> calls) {
	}
}
