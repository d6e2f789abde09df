/*
 * Turns forum post HTML into styled text for BaseSpannableTextView, with all the work done in the
 * constructor. Html.fromHtml produces the spans. Image sources are made absolute against the forum
 * base URL and become either emoticon spans or ImageClickSpans, and each clickable image's URL and
 * start/end offsets are recorded in two parallel lists. URL spans are replaced by LinkClickSpans
 * whose title comes from the anchor text or, failing that, from the first line of the source.
 */
package com.pridatra.views;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.pridatra.utils.CommonUtil;
import com.pridatra.utils.LinkClickSpan;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlDataParser {

	public static final Pattern imageUrlPattern = Pattern.compile("\\.(?:jpg|jpeg|png|gif)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	public static final Pattern lkongUrlPattern = Pattern.compile("lk(?:ong|2000)\\.(?:net|cn)/thread[-/](\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	/**
	 * Group 1 captures the emoticon file name, such as "em12.gif", which YYBiaoQingSpan loads from
	 * its asset folder.
	 */
	public static final Pattern YYBiaoQing = Pattern.compile("^http://img\\.lkong\\.cn/bq/(em\\d+\\.gif)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
	private CharSequence    result;
	private ArrayList<String> imgs   = new ArrayList<String>();
	/**
	 * Each entry is {start, end} in the result and sits at the same index as its URL in imgs.
	 */
	private ArrayList<int[]> imgsPos = new ArrayList<int[]>();
	private Context mContext;

	public HtmlDataParser(Context _context, String source) {
		mContext = _context;
		Spanned sp = Html.fromHtml(source);
		int spl = sp.length();
		SpannableStringBuilder ssb = new SpannableStringBuilder(sp);

		ImageSpan[] imgSpans = ssb.getSpans(0, spl, ImageSpan.class);
		int imgSpanLen = imgSpans.length;

		if (imgSpanLen > 0) {
			for (int i = 0; i < imgSpanLen; i++) {
				ImageSpan imgSpan = imgSpans[i];
				String imgSrc = imgSpan.getSource();
				imgSrc = CommonUtil.getAbsUrl("http://bbs.yys5.com", imgSrc);
				int pos[] = new int[2];
				pos[0] = ssb.getSpanStart(imgSpan);
				pos[1] = ssb.getSpanEnd(imgSpan);
				// When getAbsUrl returns null, the image's placeholder text is removed and nothing
				// is recorded.
				if(imgSrc==null) {
					ssb.delete(pos[0], pos[1]);
					continue;
				}
				
				Matcher biaoQingMatcher = YYBiaoQing.matcher(imgSrc);
				if (biaoQingMatcher.find()) {
					ssb.setSpan(new YYBiaoQingSpan(mContext, biaoQingMatcher.group(1)), pos[0], pos[1], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				} else {
					// Every ImageClickSpan gets the same imgs list object, so each one sees the
					// complete list once the constructor finishes.
					ssb.setSpan(new ImageClickSpan(mContext, imgSrc, imgs), pos[0], pos[1], Spanned.SPAN_COMPOSING);
					imgs.add(imgSrc);
					imgsPos.add(pos);
				}
			}
		}
		
		// This also returns the ImageClickSpans just added, but only URLSpans are handled below.
		ClickableSpan[] clickSpans = ssb.getSpans(0, spl, ClickableSpan.class);
		int clickSpanLen = clickSpans.length;

		// get title of thread
		String title = "";
		try {
			// The fallback title is the first line of the raw source with one trailing "。"
			// removed; "Title。\n<p>…" gives "Title". An empty first line makes substring throw,
			// and the catch keeps it empty.
			title = source.split("\n", 0)[0];
			if(title.substring(title.length()-1).equals("。")) {
				title = title.substring(0, title.length()-1);
			}
		} catch(Exception e) {}
		
		
		Elements es = null;
		try{
			// Jsoup parses the source separately to find anchors. A link's title is the own text
			// of the first a element whose href equals the raw URL, before the URL is made
			// absolute.
			Document doc = Jsoup.parse(source);
			if(doc != null) 
				es = doc.select("a[href]");
		} catch(Exception e) {}
		
		if (clickSpanLen > 0) {
			for (ClickableSpan cSpan : clickSpans) {
				if(cSpan instanceof URLSpan) {
					String url = ((URLSpan)cSpan).getURL();
					String temptitle = "";
					// search the title
					if(es!=null) {
						for(Element e : es) {
							if(e.attr("href").equals(url)) {
								temptitle = e.ownText();
								break;
							}	
						}
					}
					
					url = CommonUtil.getAbsUrl("http://bbs.yys5.com", url);
					int pos[] = new int[2];
					pos[0] = ssb.getSpanStart(cSpan);
					pos[1] = ssb.getSpanEnd(cSpan);
					if(url==null) {
						ssb.delete(pos[0], pos[1]);
						continue;
					}
					// The URLSpan is removed so that only the LinkClickSpan responds to taps.
					ssb.removeSpan(cSpan);
					// the title found is null or empty ? use the default title
					if(temptitle == null || temptitle.equals("")) {
						temptitle = title;
					}
					ssb.setSpan(new LinkClickSpan(mContext, url, temptitle), pos[0], pos[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		result = ssb;
	}

	public ArrayList<String> getImages() {
		return this.imgs;
	}
	
	public ArrayList<int[]> getImagesPosition() {
		return this.imgsPos;
	}
	
	public CharSequence getResult() {
		return result;
	}
}
