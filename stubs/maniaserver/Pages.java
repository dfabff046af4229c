package maniaserver;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** The web pages of the replacement server (see ManiaServer), as plain HTML built from its data. */
class Pages {
	static String page(Store st, String path, Map<String, String> q) {
		SkyDataMap pages=st.data.getAsSkyMap("pages");
		String name=path.substring("/etcs/".length()).replace(".sky", "");
		if(name.equals("mob_agree") || name.equals("mob_private")) return html(pages.getAsString(name+"_tit"), pages.getAsString(name));
		if(name.equals("mob_notice_cont")) {
			SkyDataMap brd=st.find("boards", "BRD_SEQ", q.get("BRD_SEQ"));
			return brd==null?html("공지", "없는 공지입니다."):html(brd.getAsString("TIT"), brd.getAsString("CNT"));
		}
		if(name.equals("shareweb") || name.equals("sharecht")) {
			Map<String, String> args;
			try {
				args=ManiaServer.parseQuery(new String(Base64.getDecoder().decode(q.get("pmrt")), StandardCharsets.UTF_8));
			} catch(Exception e) {
				return html("매니아", "잘못된 링크입니다.");
			}
			if(name.equals("shareweb")) {
				SkyDataMap brd=st.find("boards", "BRD_SEQ", args.get("BRD_SEQ"));
				if(brd==null) return html("매니아", "없는 글입니다.");
				SkyDataMap u=st.find("users", "USR_SEQ", brd.getAsString("USR_SEQ"));
				return html(u!=null?u.getAsString("NICK"):brd.getAsString("NICK"), brd.getAsString("CNT"));
			}
			SkyDataMap cht=st.find("chats", "CHT_SEQ", args.get("CHT_SEQ"));
			return cht==null?html("매니아", "없는 채널입니다."):html(cht.getAsString("TIT"), cht.getAsString("COM"));
		}
		if(name.equals("webhome")) {
			StringBuilder sb=new StringBuilder("<a href=\"javascript:webhome.toggleMenu()\">메뉴</a><br>");
			SkyDataList menus=st.data.getAsSkyList("mainmenulist");
			for(int i=0; i<menus.size(); i++)
				sb.append("<a href='javascript:webhome.actContents(\"{\\\"WHAT\\\":\\\"MENU_GO\\\",\\\"MENU_IDX\\\":").append(i)
					.append("}\")'>").append(esc(menus.get(i).getAsString("MNU_NM"))).append("</a><br>");
			return "<html><head><meta charset=\"utf-8\"></head><body><h3>매니아</h3>"+sb+"</body></html>";
		}
		if(name.equals("mob_phone_chat")) {
			SkyDataMap pho=st.find("phonechats", "PHO_LST_SEQ", q.get("PHO_LST_SEQ"));
			return pho==null?html("폰채팅", "없는 서비스입니다."):html(pho.getAsString("TIT"), pho.getAsString("CNT"));
		}
		return html("매니아", "");
	}

	private static String html(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>"+esc(title)+"</title></head><body><h3>"+esc(title)+"</h3><p>"
			+esc(body).replace("\n", "<br>")+"</p></body></html>";
	}
	private static String esc(String s) {
		return s==null?"":s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
