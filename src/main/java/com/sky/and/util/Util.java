/*
 * Groups stateless helpers with a few pieces of shared static state: a lazily made main-thread
 * Handler, plus the wait popup's nesting count and dialog, which runOnMain confines to the main
 * thread. String helpers expand #NAME# tokens through a map and the app's string resources. The
 * image helpers decode a bounded bitmap, apply EXIF rotation, then scale and compress it. The
 * docdat methods synchronize on the class, so saves and loads of the same name never interleave
 * across threads. encAria and decAria are exact inverses, sharing the IV-prefix layout.
 */
package com.sky.and.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.ActImageViewer;
import com.sky.and.mania.doc;

import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 앱 전체에서 쓰는 static 도우미 (문자열, 토스트, 대기 팝업, 이미지/파일, 기기 보관 문서, 암호화).
 * Context 는 doc.getApplication(), 맨 위 화면은 CommonActivity.getCurrentAct() 를 쓴다.
 * encAria/decAria/makeEncKey 는 Android 없이도 (서버 쪽 JVM 에서) 돈다.
 */
public class Util {

	private static final String TAG = "Mania";
	/**
	 * The authority must equal the one declared for the FileProvider, otherwise
	 * FileProvider.getUriForFile throws IllegalArgumentException.
	 */
	private static final String PROVIDER_AUTHORITY = "com.sky.and.mania.provider";
	private static final int SEND_IMG_LONG = 1280;	// 보낼 이미지의 긴 변 (generateImageFileForSend)
	private static final int SEND_IMG_WIDTH = 1280;	// 보낼 게시판 이미지의 폭 (generateImageFileForSendWidth)
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. tmpDir deletes any file whose lastModified lies further
	 * back than this.
	 */
	private static final long TMP_ALIVE_MS = 24L * 60 * 60 * 1000;	// 임시 파일 보관 시간

	// #이름# 토큰 : 영문/숫자/_ 만
	private static final Pattern TOKEN = Pattern.compile("#([A-Za-z0-9_]+)#");

	/**
	 * Created on the first runOnMain call made off the main thread and reused afterwards.
	 */
	private static Handler mainHandler = null;

	// ------------------------------------------------------------------ 문자열

	public static String getString(int resId) {
		// Uses the application's resources, so it works with no Activity alive. An unknown id
		// throws Resources.NotFoundException.
		return doc.getApplication().getResources().getString(resId);
	}

	/**
	 * 문자열 리소스를 틀로 써서 map 의 값으로 채운다.
	 * 틀 안의 #KEY# (대문자 키 이름, 예: "#NICK#님이 대화를 신청했습니다", "#NUM#명 참여") 는 map.getAsString("KEY") 로 바뀐다.
	 * map 에 없는 키는 같은 이름의 문자열 리소스로 (getString(String) 과 같은 규칙), 그것도 없으면 빈 문자열로 바뀐다.
	 */
	public static String getString(int resId, SkyDataMap map) {
		String form = getString(resId);
		Matcher m = TOKEN.matcher(form);
		// StringBuffer is what Matcher.appendReplacement and appendTail accept here.
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			String val = null;
			if (map != null) val = map.getAsString(key);
			if (val == null) val = getResString(key);
			if (val == null) val = "";
			// quoteReplacement stops a value containing '$' or '\' from being read as a group
			// reference. For example, a value "$5" would otherwise throw. If a token misses in
			// both the map and the resources, e.g. #NONE#, it becomes "".
			m.appendReplacement(sb, Matcher.quoteReplacement(val));
		}
		// Copies whatever text follows the last token, or the whole form when there was no token.
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 서버/코드 문장의 #name# 토큰을 같은 이름의 문자열 리소스로 바꾼다 (예: "#mania# 로그인").
	 * 리소스가 없는 토큰은 그대로 두고, 토큰이 없으면 받은 그대로, null 이면 null.
	 */
	public static String getString(String text) {
		// Without a '#' no token can match, so the same instance is returned untouched.
		if (text == null || text.indexOf('#') < 0) return text;
		Matcher m = TOKEN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String val = getResString(m.group(1));
			// An unresolved token keeps its full match, hashes included, e.g. "#nope#" stays
			// "#nope#".
			m.appendReplacement(sb, Matcher.quoteReplacement(val == null ? m.group() : val));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** 이름의 문자열 리소스, 없으면 null. */
	public static String getResString(String name) {
		Context ctx = doc.getApplication();
		int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
		// getIdentifier answers 0 when no string resource has that name.
		if (id == 0) return null;
		return ctx.getResources().getString(id);
	}

	public static boolean checkSt(String st) {
		// Whitespace-only counts as empty: "  " gives false.
		return st != null && st.trim().length() > 0;
	}

	public static boolean isEmail(String st) {
		return st != null && Patterns.EMAIL_ADDRESS.matcher(st.trim()).matches();
	}

	// "1234567" -> "1,234,567" (숫자가 아니면 받은 그대로)
	public static String currencyNumber(String st) {
		if (st == null) return null;
		try {
			BigDecimal num = new BigDecimal(st.trim());
			// Locale.US fixes ',' as grouping and '.' as decimal on every device. For example,
			// "1234567.891" formats as "1,234,567.89", since the pattern keeps at most two
			// decimals.
			return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(num);
		} catch (Exception e) {
			// A non-number such as "abc" makes BigDecimal throw, and the input is handed back
			// unchanged.
			return st;
		}
	}

	// "5" -> "05"
	public static String makeTwoDigit(String st) {
		if (st == null) return null;
		// Pads only inputs shorter than two chars: "" becomes "0", and "123" stays "123".
		if (st.length() < 2) return "0" + st;
		return st;
	}

	/**
	 * map 의 key 날짜가 오늘인지. 날짜는 년월일 순 (예: "2024-05-01", "2024.05.01", "20240501"):
	 * 숫자만 모아 앞 8자리가 오늘 yyyyMMdd 와 같으면 오늘.
	 */
	public static boolean isToday(SkyDataMap map, String key) {
		if (map == null || !map.checkSt(key)) return false;
		// Stripping non-digits lets any separator work. Trailing time digits don't matter because
		// only the first 8 are compared, but a day-first string never matches.
		String digits = map.getAsString(key).replaceAll("[^0-9]", "");
		if (digits.length() < 8) return false;
		// SimpleDateFormat uses the device's default time zone, so "today" is the local date.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		return digits.substring(0, 8).equals(today);
	}

	// 850 -> "850m", 1234 -> "1.2km"
	public static String getDistanceSt(float meters) {
		// The test uses the rounded value. 999.6 rounds to 1000 and falls to the km branch, giving
		// "1.0km" rather than "1000m".
		if (Math.round(meters) < 1000) return Math.round(meters) + "m";
		return String.format(Locale.US, "%.1fkm", meters / 1000f);
	}

	// URL 에 붙이는 base64 (URL-safe, 줄바꿈 없음)
	public static String base64Encode(String st) {
		if (st == null) return null;
		try {
			// URL_SAFE swaps '+' and '/' for '-' and '_'. '=' padding is still written because
			// NO_PADDING isn't set.
			return Base64.encodeToString(st.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			// Failure gives "" rather than null, so callers can't tell it apart from an empty
			// input.
			return "";
		}
	}

	// 대화 입력 : 이모지 (BMP 밖의 글자, surrogate) 를 걸러낸다
	public static InputFilter getFilterNoX() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Returning null keeps the typed text as is, while returning a builder replaces
				// it. sb is only created at the first rejected char, seeded with the chars before
				// it. Tracing "a", a surrogate pair, "b": sb becomes "a" at the high surrogate,
				// the low one is skipped too, and "b" is appended, giving "ab".
				StringBuilder sb = null;
				for (int i = start; i < end; i++) {
					if (Character.isSurrogate(source.charAt(i))) {
						if (sb == null) sb = new StringBuilder(source.subSequence(start, i));
					} else if (sb != null) {
						sb.append(source.charAt(i));
					}
				}
				return sb;	// null : 그대로 받음
			}
		};
	}

	// 닉네임 입력 : 최대 길이 appflag_nick_max, 글자(한글 포함)/숫자/_ 만
	public static InputFilter[] getIdFilters(Context ctx) {
		InputFilter chars = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				StringBuilder sb = null;
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					// isLetterOrDigit accepts Hangul and other scripts. Spaces, '-' and '.' are
					// dropped the same way as in the surrogate filter above.
					boolean ok = Character.isLetterOrDigit(c) || c == '_';
					if (!ok) {
						if (sb == null) sb = new StringBuilder(source.subSequence(start, i));
					} else if (sb != null) {
						sb.append(c);
					}
				}
				return sb;
			}
		};
		// Filters run in array order, so the length limit counts only the characters that survived
		// the first filter.
		return new InputFilter[] { chars, new InputFilter.LengthFilter(ctx.getResources().getInteger(R.integer.appflag_nick_max)) };
	}

	// 글 안의 URL 을 눌러 열 수 있게 (GoToURLSpan)
	public static void toUrlClickableText(TextView tv) {
		CharSequence text = tv.getText();
		// An empty view is left as it is, without a new movement method.
		if (text == null || text.length() == 0) return;
		SpannableString ss = new SpannableString(text);
		Matcher m = Patterns.WEB_URL.matcher(ss);
		boolean found = false;
		while (m.find()) {
			String url = m.group();
			if (!url.toLowerCase(Locale.US).matches("^[a-z]+://.*")) url = "http://" + url;
			ss.setSpan(new GoToURLSpan(url), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			found = true;
		}
		// With no URL, the text and movement method stay as they were.
		if (!found) return;
		tv.setText(ss);
		// Without LinkMovementMethod, touches never reach the spans set above.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// ------------------------------------------------------------------ 토스트, 로그, 알림

	public static void toastShort(int resId) {
		toast(getString(resId), Toast.LENGTH_SHORT);
	}

	public static void toastShort(String msg) {
		toast(msg, Toast.LENGTH_SHORT);
	}

	public static void toastLong(int resId) {
		toast(getString(resId), Toast.LENGTH_LONG);
	}

	public static void toastLong(String msg) {
		toast(msg, Toast.LENGTH_LONG);
	}

	/**
	 * Going through runOnMain lets worker threads toast. The application context keeps the toast
	 * independent of the calling screen.
	 */
	private static void toast(final String msg, final int len) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(doc.getApplication(), msg, len).show();
			}
		});
	}

	public static void log(String msg) {
		// String.valueOf turns a null message into "null" before it reaches Log.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * 진동 (vibe) 과 알림음 (sound, 기본 알림음을 doc.git().getSndVolume() 0-100 크기로) 을 낸다.
	 * 무엇이든 냈으면 true.
	 */
	public static boolean vibeRing(boolean vibe, boolean sound) {
		Context ctx = doc.getApplication();
		if (vibe) {
			Vibrator vb = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern means start at once, buzz 200 ms, pause 100 ms, then buzz 200 ms. The -1
			// means it does not repeat.
			if (vb != null) vb.vibrate(new long[] { 0, 200, 100, 200 }, -1);
		}
		if (sound) {
			try {
				// Maps the 0-100 setting to MediaPlayer's 0.0-1.0 scale, e.g. 50 becomes 0.5.
				float vol = doc.git().getSndVolume() / 100f;
				final MediaPlayer mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mp.setDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				mp.setVolume(vol, vol);
				// prepareAsync with start in onPrepared keeps the caller's thread from blocking on
				// preparation.
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer p) { p.start(); }
				});
				// No reference to mp is kept, so these listeners are what release it, after
				// playback or after an error. Returning true from onError keeps onCompletion from
				// also firing.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer p) { p.release(); }
				});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer p, int what, int extra) { p.release(); return true; }
				});
				mp.prepareAsync();
			} catch (Exception e) {
				log("vibeRing sound : " + e);
			}
		}
		// The result follows the flags only. vibe false with sound true yields true even if the
		// sound setup threw above.
		return vibe || sound;
	}

	// ------------------------------------------------------------------ 대기 팝업

	private static int waitCount = 0;
	/**
	 * waitCount is the number of unmatched push calls. waitDlg is the single dialog showing them.
	 * Both are read and written only inside runOnMain tasks.
	 */
	private static Dialog waitDlg = null;

	// 맨 위 화면에 대기 팝업. push 한 수만큼 hideWaitPopup 이 불려야 닫힌다. 화면이 없으면 수만 센다.
	public static void pushWaitPopup() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				waitCount++;
				// getCurrentAct may give null, and showWait then shows nothing, while the count
				// above still rises.
				showWait(CommonActivity.getCurrentAct());
			}
		});
	}

	public static void pushWaitPopup(final Context ctx) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				waitCount++;
				// A non-Activity context, such as the application, falls back to the top screen.
				showWait((ctx instanceof Activity) ? (Activity) ctx : CommonActivity.getCurrentAct());
			}
		});
	}

	public static void hideWaitPopup() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Clamping at zero means extra hides can't drive the count negative. Push, hide,
				// hide leaves 0, and the next push shows a popup again.
				if (waitCount > 0) waitCount--;
				if (waitCount == 0) dismissWait();
			}
		});
	}

	private static void showWait(Activity act) {
		if (act == null || act.isFinishing()) return;
		// A popup already on this activity is kept. One on another activity is dismissed and
		// re-created here, so it moves to the screen now on top.
		if (waitDlg != null && waitDlg.isShowing() && waitDlg.getOwnerActivity() == act) return;
		dismissWait();

		FrameLayout lay = new FrameLayout(act);
		lay.addView(new ProgressBar(act), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A translucent, untitled full-screen theme leaves only the centred spinner over the
		// screen.
		Dialog dlg = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
		dlg.setOwnerActivity(act);
		dlg.setContentView(lay);
		// 뒤로가기로 닫으면 쌓인 수도 버린다 (응답이 오지 않는 대기에 갇히지 않게)
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				waitCount = 0;
				waitDlg = null;
			}
		});
		// show can throw if the activity's window is gone. waitDlg is set only after a successful
		// show.
		try {
			dlg.show();
			waitDlg = dlg;
		} catch (Exception e) {
			log("pushWaitPopup : " + e);
		}
	}

	private static void dismissWait() {
		if (waitDlg == null) return;
		try {
			// dismiss can throw once the owner's window is detached. The error is ignored, and
			// waitDlg is cleared anyway.
			waitDlg.dismiss();
		} catch (Exception e) {
		}
		waitDlg = null;
	}

	private static void runOnMain(Runnable r) {
		// On the main thread the task runs inline, so a push made there updates the count before
		// returning. Tasks from other threads are queued in post order.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
			return;
		}
		if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(r);
	}

	// ------------------------------------------------------------------ 화면 크기, 뷰

	public static int dpToPixel(int dp, Context ctx) {
		// 10 dp at density 2.625 is 26.25, which rounds to 26 px.
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	public static int dpToPx(int dp, Context ctx) {
		return dpToPixel(dp, ctx);
	}

	public static int getScreenWidthDp(Context ctx) {
		// The cast truncates: 1080 px / 2.625 = 411.4, which becomes 411 dp.
		return (int) (ctx.getResources().getDisplayMetrics().widthPixels / ctx.getResources().getDisplayMetrics().density);
	}

	// root 아래에서 tag 가 같은 (ViewGroup 이 아닌) 뷰 모두
	public static ArrayList<View> findViewWithTagRecursively(ViewGroup root, String tag) {
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			// ViewGroups are searched into but never matched themselves, even when they carry the
			// tag.
			if (child instanceof ViewGroup) {
				views.addAll(findViewWithTagRecursively((ViewGroup) child, tag));
			} else if (child.getTag() != null && child.getTag().equals(tag)) {
				views.add(child);
			}
		}
		return views;
	}

	// ------------------------------------------------------------------ 이미지

	// 긴 변이 longsize 이하가 되게 읽는다 (longsize 0 : 원래 크기, 읽지 못하면 null)
	public static Bitmap getBitMapFromfileByLong(File f, int longsize) {
		if (f == null || !f.exists()) return null;
		BitmapFactory.Options op = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels. For an
		// unreadable file they stay at -1, which the check below rejects.
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), op);
		int srcLong = Math.max(op.outWidth, op.outHeight);
		if (srcLong <= 0) return null;
		if (longsize <= 0) longsize = srcLong;
		// Picks the largest power of two that still leaves the long side at least longsize. For a
		// 4000 long side and a target of 1280, 2000 >= 1280 gives 2, and 1000 < 1280 stops. The
		// decode is then about 2000 long and is scaled to 1280 below.
		int sample = 1;
		while (srcLong / (sample * 2) >= longsize) sample *= 2;
		// Fresh options, because the previous ones still have inJustDecodeBounds set.
		op = new BitmapFactory.Options();
		op.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), op);
		if (bm == null) return null;
		int bmLong = Math.max(bm.getWidth(), bm.getHeight());
		if (bmLong <= longsize) return bm;
		float r = (float) longsize / bmLong;
		// Math.max(1, ...) keeps a very thin image from getting a zero-sized side.
		Bitmap sc = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * r)), Math.max(1, Math.round(bm.getHeight() * r)), true);
		// createScaledBitmap may return the same object, and only a different one allows recycling
		// the source.
		if (sc != bm) bm.recycle();
		return sc;
	}

	// 갤러리/카메라 이미지의 미리보기 (긴 변 size, 사진의 회전 정보 반영)
	public static Bitmap getTumbImg(File f, int size) {
		return rotateByExif(f, getBitMapFromfileByLong(f, size));
	}

	public static Bitmap getCircledBitmap(File f, int size) {
		return getCircledBitmap(getTumbImg(f, size));
	}

	// 가운데 정사각형을 원으로 잘라낸다
	public static Bitmap getCircledBitmap(Bitmap src) {
		if (src == null) return null;
		// Takes the centred square of the shorter side. For 300x200, that is size 200, left 50 and
		// top 0.
		int size = Math.min(src.getWidth(), src.getHeight());
		int left = (src.getWidth() - size) / 2;
		int top = (src.getHeight() - size) / 2;
		// ARGB_8888 is needed for the transparent corners outside the circle.
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps bitmap pixels only where the circle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return out;
	}

	// width x height 를 꽉 채우게 늘리고 가운데를 잘라낸다
	public static Bitmap scaleCenterCrop(Bitmap src, int width, int height) {
		if (src == null) return null;
		// The larger ratio makes both sides cover the target. For a 200x100 source into 100x100,
		// scale is 1, sw is 200 and left is -50, so 50 px are cut from each side.
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		float sw = scale * src.getWidth();
		float sh = scale * src.getHeight();
		float left = (width - sw) / 2;
		float top = (height - sh) / 2;
		// getConfig can be null for some bitmaps, so ARGB_8888 is the fallback.
		Bitmap out = Bitmap.createBitmap(width, height, src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(src, null, new RectF(left, top, left + sw, top + sh), new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	public static boolean isGifFile(File f) {
		if (f == null || !f.exists()) return false;
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			byte[] head = new byte[4];
			// A file shorter than four bytes cannot carry the "GIF8" signature shared by GIF87a
			// and GIF89a.
			if (in.read(head) < 4) return false;
			return head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) try { in.close(); } catch (Exception e) {}
		}
	}

	/**
	 * 고른/찍은 이미지를 보낼 JPEG 로 (긴 변 SEND_IMG_LONG 이하, 회전 반영) dst 에 만들어 dst 를 준다.
	 * GIF 는 그대로 복사한다. 읽지 못하면 null.
	 */
	public static File generateImageFileForSend(File src, File dst) {
		return makeSendImage(src, dst, false);
	}

	// 게시판 이미지 : 폭만 SEND_IMG_WIDTH 이하로 (긴 세로 이미지는 길이를 살린다)
	public static File generateImageFileForSendWidth(File src, File dst) {
		return makeSendImage(src, dst, true);
	}

	private static File makeSendImage(File src, File dst, boolean byWidth) {
		if (src == null || dst == null || !src.exists()) return null;
		try {
			if (isGifFile(src)) {
				// GIFs are copied byte for byte, which keeps their frames. Nothing is scaled or
				// re-encoded.
				copyFile(src, dst);
				return dst;
			}
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(src.getAbsolutePath(), op);
			if (op.outWidth <= 0 || op.outHeight <= 0) return null;
			int limit = byWidth ? SEND_IMG_WIDTH : SEND_IMG_LONG;
			// EXIF 90 or 270 swaps the sides. A raw 4000x3000 image tagged 90 is 3000 wide once
			// rotated.
			int width = (exifDegree(src) % 180 == 0) ? op.outWidth : op.outHeight;	// 회전한 뒤의 폭
			int size = byWidth ? width : Math.max(op.outWidth, op.outHeight);
			// For byWidth with width 3000 and limit 1280, 1500 >= 1280 gives sample 2, and 750
			// stops. The decode is 2000x1500, rotated to 1500x2000. Since 1500 > 1280, r is about
			// 0.853, and the output is 1280x1707.
			int sample = 1;
			while (size / (sample * 2) >= limit) sample *= 2;
			op = new BitmapFactory.Options();
			op.inSampleSize = sample;
			Bitmap bm = BitmapFactory.decodeFile(src.getAbsolutePath(), op);
			if (bm == null) return null;
			// Rotation happens before measuring cur, so byWidth compares the width as shown, not
			// as stored.
			bm = rotateByExif(src, bm);
			int cur = byWidth ? bm.getWidth() : Math.max(bm.getWidth(), bm.getHeight());
			if (cur > limit) {
				float r = (float) limit / cur;
				Bitmap sc = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * r)), Math.max(1, Math.round(bm.getHeight() * r)), true);
				if (sc != bm) bm.recycle();
				bm = sc;
			}
			OutputStream out = new FileOutputStream(dst);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				// Runs even when compress throws, so the stream is closed and the bitmap freed
				// either way.
				out.close();
				bm.recycle();
			}
			return dst;
		} catch (Exception e) {
			// Any Exception along the way, including a failed copy or write, ends in null.
			log("generateImageFileForSend : " + e);
			return null;
		}
	}

	private static int exifDegree(File f) {
		try {
			// A missing tag reads as ORIENTATION_NORMAL. Mirrored orientations also fall through
			// to 0.
			int ori = new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (ori == ExifInterface.ORIENTATION_ROTATE_90) return 90;
			if (ori == ExifInterface.ORIENTATION_ROTATE_180) return 180;
			if (ori == ExifInterface.ORIENTATION_ROTATE_270) return 270;
		} catch (Exception e) {
		}
		// Unreadable EXIF data lands here too, so the image is treated as upright.
		return 0;
	}

	private static Bitmap rotateByExif(File f, Bitmap bm) {
		if (bm == null) return null;
		int deg = exifDegree(f);
		if (deg == 0) return bm;
		Matrix mx = new Matrix();
		mx.postRotate(deg);
		// Rotating through a Matrix yields a new bitmap with swapped sides for 90 and 270.
		Bitmap rt = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
		if (rt != bm) bm.recycle();
		return rt;
	}

	// ------------------------------------------------------------------ 파일

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// copyStream closes dst, and the input is closed here. Each side is closed by whoever
			// opened it.
			copyStream(in, dst);
		} finally {
			in.close();
		}
	}

	private static void copyStream(InputStream in, File dst) throws IOException {
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
		} finally {
			out.close();
		}
	}

	// 보낼 파일을 만들 새 임시 파일 (캐시의 send 폴더, 하루 지난 것은 지운다)
	public static File getSendTmpFile(Context ctx) {
		File dir = tmpDir(ctx.getCacheDir(), "send");
		// Milliseconds plus a random 0-9999 keep two calls in the same millisecond from usually
		// sharing a name. tmpDir purges day-old files first.
		return new File(dir, "send_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000) + ".jpg");
	}

	// 카메라가 찍은 사진을 둘 파일 : 같은 kind 면 늘 같은 파일 (찍기 전과 받은 뒤에 같은 파일을 쓴다)
	public static File tmpCameraFile(Context ctx, String kind) {
		// getExternalFilesDir returns null when external storage is unavailable, hence the
		// fallback to internal files.
		File base = ctx.getExternalFilesDir(null);
		if (base == null) base = ctx.getFilesDir();
		File dir = new File(base, "camera");
		if (!dir.exists()) dir.mkdirs();
		// A null kind gives "camera_.jpg".
		return new File(dir, "camera_" + (kind == null ? "" : kind) + ".jpg");
	}

	// 구글 드라이브 등에서 받은 파일의 캐시 자리
	public static File getMidCache(Context ctx, String name) {
		// Unlike tmpDir, nothing here deletes old files.
		File dir = new File(ctx.getCacheDir(), "mid");
		if (!dir.exists()) dir.mkdirs();
		return new File(dir, name);
	}

	// 갤러리에서 고른 이미지의 파일 경로. 읽을 수 있는 _data 경로가 없으면 캐시로 복사한 파일의 경로.
	public static String getImageMediaPath(Context ctx, Uri uri) {
		if (uri == null) return null;
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				String path = c.getString(0);
				// canRead guards against a _data path that exists in the index but cannot be
				// opened by this app.
				if (path != null && new File(path).canRead()) return path;
			}
		} catch (Exception e) {
		} finally {
			if (c != null) c.close();
		}
		InputStream in = null;
		try {
			in = ctx.getContentResolver().openInputStream(uri);
			// A Uri with no readable content yields null.
			if (in == null) return null;
			// Copies land in the "pick" folder, which tmpDir clears after a day.
			File dst = new File(tmpDir(ctx.getCacheDir(), "pick"), "pick_" + System.currentTimeMillis());
			copyStream(in, dst);
			return dst.getAbsolutePath();
		} catch (Exception e) {
			log("getImageMediaPath : " + e);
			return null;
		} finally {
			if (in != null) try { in.close(); } catch (Exception e) {}
		}
	}

	private static File tmpDir(File base, String name) {
		File dir = new File(base, name);
		if (!dir.exists()) dir.mkdirs();
		// Runs on every call, synchronously on the caller's thread. A file whose lastModified
		// reads 0 counts as old and is deleted.
		File[] old = dir.listFiles();
		if (old != null) {
			long now = System.currentTimeMillis();
			for (File f : old) {
				if (now - f.lastModified() > TMP_ALIVE_MS) f.delete();
			}
		}
		return dir;
	}

	// 다른 앱 (카메라) 에 넘길 content:// Uri (GenericFileProvider, res/xml/provider_paths.xml)
	public static Uri getUriFromFile(Context ctx, File f) {
		// getUriForFile throws IllegalArgumentException for a file outside the provider's
		// configured paths.
		return FileProvider.getUriForFile(ctx, PROVIDER_AUTHORITY, f);
	}

	// ------------------------------------------------------------------ 기기에 두는 문서

	/*
	 * 이름 붙은 작은 문서 ("MI" 내 정보, "appinfo", "TMPGEO" 위치 목록 ...) 를 앱 files/docdat/<이름> 에
	 * SkyDataMap/SkyDataList 의 trans string 으로 둔다.
	 */
	public static synchronized void saveDocDat(String name, SkyDataMap map) {
		// Saving null deletes the document, so later loads return an empty map or list.
		writeDocDat(name, map == null ? null : map.toTransString());
	}

	public static synchronized void saveDocDat(String name, SkyDataList list) {
		writeDocDat(name, list == null ? null : list.toTransString());
	}

	// 없거나 읽지 못하면 빈 map
	public static synchronized SkyDataMap getDocDatAsMap(String name) {
		SkyDataMap map = new SkyDataMap();
		String st = readDocDat(name);
		try {
			// A missing document reaches the parser as st == null.
			map.parseFromTransSt(st);
		} catch (Exception e) {
			// Any parse failure swaps in a fresh map, so a half-filled one is never returned.
			map = new SkyDataMap();
		}
		return map;
	}

	// 없거나 읽지 못하면 빈 list
	public static synchronized SkyDataList getDocDatAsList(String name) {
		SkyDataList list = new SkyDataList();
		String st = readDocDat(name);
		try {
			list.parseFromTransSt(st);
		} catch (Exception e) {
			// Same fallback as the map case: a failed parse returns a fresh empty list.
			list = new SkyDataList();
		}
		return list;
	}

	// 모든 문서를 지운다
	public static synchronized void truncateDocDat() {
		File[] files = docDatDir().listFiles();
		// listFiles gives null when the directory cannot be listed.
		if (files == null) return;
		for (File f : files) f.delete();
	}

	private static File docDatDir() {
		// The directory is created on demand, so the first save needs no setup.
		File dir = new File(doc.getApplication().getFilesDir(), "docdat");
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	private static void writeDocDat(String name, String st) {
		File f = new File(docDatDir(), name);
		if (st == null) {
			f.delete();
			return;
		}
		try {
			// FileOutputStream truncates an existing document before writing.
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(st.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			log("saveDocDat " + name + " : " + e);
		}
	}

	private static String readDocDat(String name) {
		File f = new File(docDatDir(), name);
		if (!f.exists()) return null;
		try {
			InputStream in = new FileInputStream(f);
			try {
				// The buffer is sized from the file length, and read is looped because it may
				// return fewer bytes. If EOF arrives early, only the off bytes read are decoded.
				byte[] buf = new byte[(int) f.length()];
				int off = 0;
				while (off < buf.length) {
					int len = in.read(buf, off, buf.length - off);
					if (len < 0) break;
					off += len;
				}
				return new String(buf, 0, off, "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A read error looks the same as a missing document: null.
			return null;
		}
	}

	// ------------------------------------------------------------------ 다른 앱, 화면

	public static boolean isInstalledPackage(Context ctx, String pkg) {
		try {
			// Flags 0 only checks existence. NameNotFoundException means the package is not
			// installed.
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 음성 인식 (SpeechRecognizer) 을 쓸 수 있는지
	public static boolean isVoiceSearch(Context ctx) {
		return SpeechRecognizer.isRecognitionAvailable(ctx);
	}

	/**
	 * 이미지 하나를 ActImageViewer 로 크게 본다. URL 은 ChangImgLoader 와 같이
	 * host + getString(urlRes) + key + "&MNA_CD=.." (+ "&MY_SEQ=..").
	 */
	public static void showImageViewer(Context ctx, int urlRes, int key, String mnaCd, boolean reload) {
		// A null mnaCd falls back to the app's own ManiaCode resource.
		if (mnaCd == null) mnaCd = ctx.getResources().getString(R.string.ManiaCode);
		String url = doc.git().getHttpHost() + ctx.getResources().getString(urlRes) + key + "&MNA_CD=" + mnaCd;
		SkyDataMap mi = doc.git().getMyInfo();
		// MY_SEQ is appended only when stored user info has a non-blank USR_SEQ.
		if (mi != null && mi.checkSt("USR_SEQ")) url += "&MY_SEQ=" + mi.getAsString("USR_SEQ");

		Intent intent = new Intent(ctx, ActImageViewer.class);
		// SINGLE_TOP reuses a viewer already on top, which gets the new extras through
		// onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("URL", url);
		intent.putExtra("MNA_CD", mnaCd);
		intent.putExtra("KEY", String.valueOf(key));
		intent.putExtra("RELOAD_YN", reload ? "Y" : "N");
		ctx.startActivity(intent);
	}

	// 유튜브 동영상을 연다 (유튜브 앱, 없으면 브라우저)
	public static void playYoutube(Context ctx, String movId) {
		if (!checkSt(movId)) return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + movId));
		if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// resolveActivity returns null when no installed app handles vnd.youtube, and the Intent
		// is then pointed at the web watch page.
		if (intent.resolveActivity(ctx.getPackageManager()) == null) {
			intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + movId));
		}
		try {
			ctx.startActivity(intent);
		} catch (Exception e) {
			// startActivity can still throw ActivityNotFoundException, which becomes a short
			// toast.
			toastShort(R.string.senten_cannot_done);
		}
	}

	// ------------------------------------------------------------------ 암호화 (Android 없이 돈다)

	// 새 임의 키 (16 바이트, 16진 32자)
	public static String makeEncKey() {
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		// & 0xff turns each byte into 0-255, so it prints as exactly two hex digits, e.g. -1
		// becomes "ff".
		for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
		return sb.toString();
	}

	/**
	 * ARIA-256/CBC/PKCS7 : 키 = SHA-256(key 의 UTF-8), 평문 = map.toTransString() 의 UTF-8,
	 * 결과 = Base64(임의 IV 16 바이트 + 암호문), 줄바꿈 없음. 실패하면 null.
	 */
	public static String encAria(SkyDataMap map, String key) {
		if (map == null || key == null) return null;
		try {
			byte[] iv = new byte[16];
			// A fresh random IV per call makes the same map encrypt differently each time. decAria
			// reads the IV back from the first 16 bytes.
			new SecureRandom().nextBytes(iv);
			byte[] plain = map.toTransString().getBytes("UTF-8");
			// PKCS7 always adds padding, so 0-15 plaintext bytes give 16 bytes of ciphertext, and
			// exactly 16 give 32.
			byte[] enc = aria(true, key, iv, plain, 0, plain.length);
			byte[] all = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			// BouncyCastle's Base64 is used instead of android.util.Base64 so this runs on a plain
			// JVM.
			return org.bouncycastle.util.encoders.Base64.toBase64String(all);
		} catch (Exception e) {
			return null;
		}
	}

	// encAria 의 반대. 키가 틀리거나 깨진 글이면 빈 map.
	public static SkyDataMap decAria(String data, String key) {
		SkyDataMap map = new SkyDataMap();
		if (data == null || key == null) return map;
		try {
			byte[] all = org.bouncycastle.util.encoders.Base64.decode(data.trim());
			// 32 is the smallest valid size: the 16-byte IV plus at least one 16-byte block.
			if (all.length < 32) return map;
			byte[] iv = new byte[16];
			System.arraycopy(all, 0, iv, 0, 16);
			byte[] plain = aria(false, key, iv, all, 16, all.length - 16);
			map.parseFromTransSt(new String(plain, "UTF-8"));
			return map;
		} catch (Exception e) {
			// A padding error from doFinal, as with a wrong key or damaged data, lands here. A
			// fresh map replaces anything parsed so far.
			return new SkyDataMap();
		}
	}

	private static byte[] aria(boolean encrypt, String key, byte[] iv, byte[] in, int off, int len) throws Exception {
		// SHA-256 always yields 32 bytes, an ARIA-256 key, whatever the key's length. A makeEncKey
		// string is hashed as text, not hex-decoded.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new ARIAEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(k), iv));
		// getOutputSize is an upper bound. When decrypting, it includes the padding that doFinal
		// strips.
		byte[] out = new byte[cipher.getOutputSize(len)];
		int n = cipher.processBytes(in, off, len, out, 0);
		// doFinal handles the last block: it adds padding when encrypting and checks and removes
		// it when decrypting.
		n += cipher.doFinal(out, n);
		// Trims to the bytes actually produced. Decrypting 32 bytes that held 20 plaintext bytes
		// gives n = 20 and a 20-byte copy.
		if (n == out.length) return out;
		byte[] re = new byte[n];
		System.arraycopy(out, 0, re, 0, n);
		return re;
	}
}
