/*
 * Renders a news item in a WebView as an HTML page styled from the app theme and reading
 * preferences, and can also show a plain web page. loadArticle picks the item's text for the
 * chosen mode and passes it through HtmlUtils.prepareHtml, with this view as the HtmlListener.
 * onHtmlReady keeps only results that still match the current article and mode outside direct-page
 * mode, then posts buildHtml to the main thread to wrap them in a full document. Link taps are not
 * followed: the WebViewClient records the URL in pendingUrl, and openLinkOrImage acts on it later.
 * A FastScroller delegate receives this view's touch, draw, fade and visibility events, and
 * fullscreen web content is moved into a container supplied by CustomViewListener.
 */
package com.mirero.news.presentation.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mirero.news.R;

import java.io.File;

import unnamed.DialogUtils;
import unnamed.FastScroller;
import unnamed.FileUtils;
import unnamed.Feed;
import unnamed.HtmlUtils;
import unnamed.NestedScrollWebView;
import unnamed.ObjectUtils;
import unnamed.Preferences;
import unnamed.StringUtils;
import unnamed.ThemeUtils;

public class NewsView extends NestedScrollWebView implements HtmlUtils.HtmlListener, FastScroller.ScrollHost {

    private CustomViewListener listener;
    private ScrollListener scrollListener;
    private FastScroller fastScrollDelegate;

    /**
     * Article currently shown; onHtmlReady drops html produced for any other article.
     */
    private volatile Feed article;
    private boolean summaryMode;
    /**
     * Last accepted body html, kept so reloadContent can rebuild the page without preparing it
     * again.
     */
    private String html;
    private Handler uiHandler;
    /**
     * URL of the last tapped link, waiting for openLinkOrImage; cleared there and in clearContent.
     */
    private String pendingUrl;
    /**
     * Set by loadPageUrl; it stops article html from replacing the loaded page until loadArticle
     * resets it.
     */
    private boolean directUrl;
    /**
     * Fixed theme CSS built once in initView and appended after the per-render rules in buildHtml.
     */
    private String cssStyle;

    public NewsView(Context context) {
        super(context);
        this.initView();
    }

    public NewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public NewsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView();
    }

    /**
     * Keeps the colour's hue and saturation but sets its brightness to power percent, or to 100
     * minus that when invert is set. It then prints six hex digits with alpha dropped. With power
     * 100, inverting gives brightness 0 (#000000) and not inverting gives full brightness; power
     * 80 inverted gives brightness 0.2.
     */
    private String colorToHexString(int color, int power, boolean invert) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float val = (float) (power / 100.);
        hsv[2] = invert ? 1 - val : val;
        return String.format("#%06X", 0xFFFFFF & Color.HSVToColor(hsv));
    }

    private String buildHtml(Feed article, String content) {
        // Font size is applied on each build, so a changed setting appears on reloadContent.
        this.applyFontSize();

        Context context = this.getContext();
        StringBuilder sb = new StringBuilder("<html>");
        sb.append("<head>");

        // Contrast setting, 100 by default. On the light theme the text brightness is inverted, so
        // a high value darkens the text; on other themes it brightens it.
        int contrast = Preferences.getInt("com.mirero.news.font_color", 100);
        boolean light = this.isLightTheme();

        // CSS
        sb.append("<style type='text/css'> ");
        sb.append("body{font-family: ").append(this.getCssFontFamily()).append(";");
        sb.append("text-align: ").append(this.getCssTextAlignment()).append(";");
        sb.append("line-height: ").append(this.getCssFontLineSpacing()).append(";");
        int textColor = ThemeUtils.getColor(context, ThemeUtils.resolveResourceId(context, android.R.attr.textColorPrimary));
        sb.append("color: ").append(this.colorToHexString(textColor, contrast, light));
        sb.append("} ");

        int linkColor = ThemeUtils.resolveAttributeData(context, R.attr.colorAccent);
        // The link colour is never inverted, so its brightness rises with contrast on every theme.
        sb.append("a {color: ").append(this.colorToHexString(linkColor, contrast, false)).append("} ");

        textColor = ThemeUtils.getColor(context, ThemeUtils.resolveResourceId(context, android.R.attr.textColorSecondary));
        sb.append("p.subtitle {color: ").append(this.colorToHexString(textColor, contrast, light)).append("} ");

        // Added after the per-render rules. Its "h1 a" rule is more specific than "a", so the
        // title link takes the body text colour rather than the link colour.
        sb.append(this.cssStyle);
        sb.append("</style>");
        // Meta
        sb.append("<meta name='viewport' content='width=device-width'/>");
        sb.append("</head>");
        // Body
        sb.append("<body>");
        // The link and title are HTML-escaped, and a blank link becomes an empty href.
        sb.append("<h1><a href='").append(StringUtils.isBlank(article.getLink()) ? "" : TextUtils.htmlEncode(article.getLink())).append("'>").append(TextUtils.htmlEncode(String.valueOf(article.getTitle()))).append("</a></h1>");
        sb.append("<p class='subtitle'>");
        // Date, then time, each in the device's locale format, followed by the author only when
        // one is set.
        sb.append(DateFormat.getLongDateFormat(context).format(article.getDate()));
        sb.append(' ').append(DateFormat.getTimeFormat(context).format(article.getDate()));
        if (!StringUtils.isBlank(article.getAuthor())) {
            sb.append(" &mdash; ").append(TextUtils.htmlEncode(article.getAuthor()));
        }
        sb.append("</p>");
        // Inserted unescaped because the body is already HTML from prepareHtml.
        sb.append(content);
        sb.append("</body>");
        // End
        sb.append("</html>");
        return sb.toString();
    }

    private void initView() {
        // Dependencies
        this.uiHandler = new Handler(
                Looper.getMainLooper());
        // Settings
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setScrollbarFadingEnabled(false);

        // The zoom preference enables pinch zoom while keeping the on-screen zoom buttons hidden.
        if (Preferences.getBoolean("com.mirero.news.zoom", false)) {
            this.getSettings().setBuiltInZoomControls(true);
            this.getSettings().setDisplayZoomControls(false);
        }
        this.setBackgroundColor(ThemeUtils.resolveAttributeData(this.getContext(), R.attr.background));
        this.getSettings().setUserAgentString("Android");
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(false);
        this.getSettings().setBlockNetworkImage(false);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.clearCache(true);

        boolean javascriptEnabled = true;
        this.getSettings().setJavaScriptEnabled(javascriptEnabled);

        this.setWebChromeClient(new WebChromeClient() {

            private View customView;
            private CustomViewCallback customViewCallback;

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();

                // Nothing to undo when no custom view is shown.
                if (this.customView == null) {
                    return;
                }

                // Reverses onShowCustomView: it shows the page again, hides and empties the
                // container, and tells WebView the custom view is gone.
                if (NewsView.this.listener != null) {
                    FrameLayout decor = NewsView.this.listener.getCustomViewContainer();
                    if (decor != null) {
                        NewsView.this.setVisibility(View.VISIBLE);
                        decor.setVisibility(View.GONE);
                        this.customView.setVisibility(View.GONE);
                        decor.removeView(this.customView);
                        this.customViewCallback.onCustomViewHidden();
                        this.customView = null;

                        NewsView.this.listener.setCustomViewVisible(false);
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is shown at a time; a second request is declined at once by
                // reporting it hidden. Without a listener or container nothing is shown and the
                // callback is not kept.
                if (this.customView != null) {
                    callback.onCustomViewHidden();
                } else {
                    if (NewsView.this.listener != null) {
                        FrameLayout decor = NewsView.this.listener.getCustomViewContainer();
                        if (decor != null) {
                            this.customView = view;
                            NewsView.this.setVisibility(View.GONE);
                            decor.setVisibility(View.VISIBLE);
                            decor.addView(view);
                            this.customViewCallback = callback;

                            NewsView.this.listener.setCustomViewVisible(true);
                        }
                    }
                }
            }

        });
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Returning true cancels every navigation; the URL waits in pendingUrl until
                // openLinkOrImage is called.
                NewsView.this.pendingUrl = url;
                return true;
            }
        });

        Context context = this.getContext();
        String bgColor = ThemeUtils.getHexColor(context, R.attr.background);
        String bqBgColor = ThemeUtils.getHexColor(context, R.attr.quote_color);
        String bqBorderColor = ThemeUtils.getHexColor(context, R.attr.quote_border_color);
        String borderColor = ThemeUtils.getHexColor(context, R.attr.border_color);

        // %% yields a literal percent sign in String.format. The five %s fill, in order, the body
        // background, the blockquote border, the blockquote background, and the subtitle's top and
        // bottom borders.
        this.cssStyle = String.format(
                "body {" +
                        "max-width: 100%%; " +
                        "margin: 0.3cm; " +
                        "background-color:%s" +
                        "} " +
                        "* {max-width: 100%%; word-break: break-word}" +
                        // Headers
                        "h1, h2 {" +
                        "font-weight: normal; " +
                        "line-height: 130%%" +
                        "} " +
                        "h1 {font-size: 140%%; margin-bottom: 0.1em} " +
                        "h2 {font-size: 130%%} " +
                        "h1 a {" +
                        "color: inherit; " +
                        "text-decoration: none" +
                        "}" +
                        // Images
                        "img {" +
                        "height: auto; " +
                        "display: block; " +
                        "margin: 0 auto;" +
                        "} " +
                        // Frames (videos)
                        "iframe {" +
                        "display: block; " +
                        "margin: 0 auto;" +
                        "} " +
                        // HTML5
                        "video {" +
                        "display: block; " +
                        "margin: 0 auto;" +
                        "} " +
                        "source {" +
                        "display: block; " +
                        "margin: 0 auto;" +
                        "} " +
                        // Pre/Code
                        "pre {" +
                        "white-space: pre-wrap;" +
                        "} " +
                        // Blockquotes
                        "blockquote {" +
                        "border-left: thick solid %s; " +
                        "background-color:%s; " +
                        "margin: 0.5em 0 0.5em 0em; " +
                        "padding: 0.5em" +
                        "} " +
                        "p {margin: 0.8em 0 0.8em 0} " +
                        "p.subtitle {" +
                        "border-top:1px solid %s; " +
                        "border-bottom:1px solid %s; " +
                        "padding-top:2px; padding-bottom:2px; " +
                        "font-weight:800; " +
                        "line-height: 150%% " +
                        "} " +

                        // Lists
                        "ul, ol {" +
                        "margin: 0 0 0.8em 0.6em; " +
                        "padding: 0 0 0 1em" +
                        "} " +
                        "ul li, ol li {" +
                        "margin: 0 0 0.8em 0; " +
                        "padding: 0" +
                        "}" +
                        // End
                        " ",
                bgColor,
                bqBorderColor,
                bqBgColor,
                borderColor, borderColor);
        // Built last in initView, and every scroll, touch and draw override below uses it.
        this.fastScrollDelegate = new FastScroller.ScrollerBuilder(this).build();
    }

    private String getCssFontFamily() {
        return Preferences.getString("com.mirero.news.font", this.getContext().getString(R.string.default_font_family));
    }

    private String getCssFontLineSpacing() {
        return Preferences.getInt("com.mirero.news.font_line_spacing", 150) + "%";
    }

    /**
     * 1 gives justify, 2 gives right, and 0 or any other value gives left.
     */
    private String getCssTextAlignment() {
        int val = Preferences.getInt("com.mirero.news.font_align", 0);
        String ret = "left";
        if (val == 1) {
            ret = "justify";
        } else if (val == 2) {
            ret = "right";
        }
        return ret;
    }

    private void applyFontSize() {
        this.getSettings().setDefaultFontSize(Preferences.getFontSize());
    }

    private boolean isLightTheme() {
        return ObjectUtils.equal("light", Preferences.getTheme());
    }

    /**
     * Opens the last clicked link in a browser; a local image from the image cache is copied to
     * the external cache and opened in an image viewer, any other local file is refused.
     */
    public void openLinkOrImage() {
        // Read once, so the value is cleared below whether or not opening succeeds.
        String url = this.pendingUrl;

        if (!StringUtils.isBlank(url)) {
            Context context = this.getContext();

            try {
                // Local files are accepted only from the thumb folder in the cache dir. The check
                // compares canonical paths plus a trailing separator, so ".." segments, symbolic
                // links or a sibling such as thumb2 do not match. Anything else throws, and the
                // catch below turns it into the same toast as other failures.
                if (url.startsWith("file://")) {
                    File source = new File(url.replace("file://", ""));
                    if (!source.getCanonicalPath().startsWith(new File(context.getCacheDir(), "thumb").getCanonicalPath() + File.separator)) {
                        throw new SecurityException(url);
                    }
                    File destination = new File(context.getExternalCacheDir(), url.substring(url.lastIndexOf("/")) + ".jpg");
                    FileUtils.copyFile(source, destination);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setDataAndType(
                                FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", destination),
                                "image/jpeg");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intent.setDataAndType(Uri.fromFile(destination), "image/jpeg");
                    }
                    context.startActivity(intent);
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }

            } catch (Exception ignored) {
                // Any failure, including a refused path or no app to open the link, shows the
                // no-permission toast.
                DialogUtils.showShortToast(context, R.string.error_no_permission);
            }
        }

        // Cleared in every case, so a repeat call does nothing until another link is tapped.
        this.pendingUrl = null;

    }

    // Custom methods

    @Override
    public void dispatchTouch(MotionEvent event) {
        // Calls the WebView's handler directly, skipping this class's onTouchEvent and with it the
        // fast scroller.
        super.onTouchEvent(event);
    }

    /**
     * Load Feed
     */
    public void loadArticle(Feed article, boolean summary, boolean forceReload) {
        this.article = article;
        this.summaryMode = summary;
        // Reset so onHtmlReady accepts html again after a direct page.
        this.directUrl = false;

        String text;
        // Summary mode shows the content field. Otherwise the description is used, preceded by the
        // image when there is one; an image with no description is shown alone.
        if (summary) {
            text = article.getContent();
        } else if (StringUtils.isBlank(article.getImage())) {
            text = article.getDescription();
        } else if(StringUtils.isBlank(article.getDescription())){
            text = "<img src='" + article.getImage() + "'/>";
        } else {
            text = "<img src='" + article.getImage() + "'/>" +
                    "<br/>" +
                    HtmlUtils.linkify(article.getDescription());
        }

        if (StringUtils.isBlank(text)) {
            text = "";
        }

        // Parse html
        String html = HtmlUtils.prepareHtml(this.getContext(), text, this, article, summary,
                forceReload);
        // The returned html goes through the same stale-result check as html delivered through the
        // listener.
        this.onHtmlReady(html, article, summary);
    }

    /**
     * Load Page
     */
    public void loadPageUrl(String url) {
        // Set before loading, so late article html is ignored and needsReload reports true.
        this.directUrl = true;
        this.loadUrl(url);
    }

    @Override
    public synchronized void onHtmlReady(final String html, final Feed feed, boolean summaryMode) {
        // Drops html for a different article or mode, and all html while a direct page is shown,
        // so a late result cannot overwrite newer content. The method is synchronized, so the
        // check and the html update happen together.
        if (!(summaryMode == this.summaryMode && ObjectUtils.equal(this.article, feed)) || directUrl) {
            return;
        }
        this.html = html;
        // The page is loaded on the main thread, and buildHtml runs there too, reading the current
        // preferences and theme at that moment.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                NewsView.this.loadDataWithBaseURL(null, NewsView.this.buildHtml(feed, html), "text/html", "UTF-8", null);
            }
        });
    }

    @Override
    public boolean needsReload(Feed feed) {
        return directUrl || !ObjectUtils.equal(this.article, feed);
    }

    @Override
    protected boolean awakenScrollBars() {
        // The fast scroller's fade scheduling is tried first; the default scroll bars are woken
        // only when it returns false.
        return this.fastScrollDelegate.scheduleFadeOut() || super.awakenScrollBars();
    }

    public void reloadContent() {
        if (this.article != null) {
            // Rebuilds the page from the cached html with the current styling; it has no effect
            // while a direct page is shown, because onHtmlReady rejects it.
            this.onHtmlReady(this.html, this.article, this.summaryMode);
        }
    }

    public void clearContent() {
        this.article = null;
        this.html = null;
        this.summaryMode = false;

        this.pendingUrl = null;
        // Loads an empty page that scrolls to the top, so the next article does not open at the
        // old position.
        this.loadDataWithBaseURL(null, "<html><script>window.scrollTo(0, 0);</script></html>", "text/html", "UTF-8", null);
        // Toggles overview mode off and on, then sets the initial scale to 0, WebView's default,
        // so the next page is laid out at the default scale.
        this.getSettings().setLoadWithOverviewMode(false);
        this.getSettings().setLoadWithOverviewMode(true);
        this.setInitialScale(0);
    }

    @Override
    public int getVisibleExtent() {
        // This method and the two scroll getters below expose WebView's protected vertical scroll
        // metrics to FastScroller through ScrollHost.
        return super.computeVerticalScrollExtent();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the scroller sits above the page.
        this.fastScrollDelegate.draw(canvas);
    }

    @Override
    public int getScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int getScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public FastScroller getFastScrollDelegate() {
        return this.fastScrollDelegate;
    }

    @Override
    public View getFastScrollableView() {
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.fastScrollDelegate.resetFade();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The scroller sees each event first; when it claims one, the WebView does not receive it.
        return this.fastScrollDelegate.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            // Passes each scroll change to the optional listener after the WebView has handled it.
            this.scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same order as interception: the WebView handles the event only if the scroller does not.
        return this.fastScrollDelegate.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.fastScrollDelegate.onListScrollStateChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.fastScrollDelegate.onScrollStateChanged(visibility);
    }

    public void setListener(CustomViewListener listener) {
        this.listener = listener;
    }

    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface CustomViewListener {

        /**
         * Get view container
         */
        FrameLayout getCustomViewContainer();

        /**
         * Hide/show view container.
         *
         * @param visible true if view is shown
         */
        void setCustomViewVisible(boolean visible);

    }

    public interface ScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

}
