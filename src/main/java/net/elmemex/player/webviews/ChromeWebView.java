/*
 * Wraps one Android WebView for the player. The constructor builds and configures it through
 * setupWebView (cookies, JavaScript, DOM storage, autoplay without a user gesture, mixed content)
 * using MainActivity's application context. Later calls drive that view: loadUrl skips the page
 * already shown, load errors show the bundled production splash page plus a status message, and a
 * lost renderer relaunches the player. destroy nulls the view, so the null-guarded methods then do
 * nothing until loadUrl rebuilds it.
 */
package net.elmemex.player.webviews;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import net.elmemex.player.MainActivity;
import net.elmemex.player.Player;
import net.elmemex.player.QplayLogger;

public class ChromeWebView implements IWebView<WebView> {
  private static String LOG_TAG = ChromeWebView.class.getName();

  private WebView webview;
  /**
   * Returned by getUserAgent and getActiveUrl in place of a real value when no view exists.
   */
  private String webViewWasNull = "WebView was null";
  private String url;
  public ChromeWebView() {
    setupWebView();
  }

  /**
   * Creates the view only if none exists, so calling it again on a live view just reapplies the
   * settings.
   */
  private void setupWebView() {
    if (webview == null) {
      webview = new WebView(MainActivity.getInstance().getApplicationContext());
    }


    //Cookie handling
    CookieManager.getInstance().setAcceptCookie(true);
    if (CookieManager.getInstance().acceptCookie()) {
      QplayLogger.LogRemote(LOG_TAG, "I accept cookies");
    }
    CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
    if (CookieManager.getInstance().acceptThirdPartyCookies(webview)) {
      QplayLogger.LogRemote(LOG_TAG, "I accept third party cookies");
    }

    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    webview.setLayoutParams(flp);
    webview.setVisibility(View.VISIBLE);
    // Remote debugging of page contents is turned on only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled(
            (webview.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
    WebSettings webSettings = webview.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setAllowContentAccess(true);
    // Lets media start without a tap, which unattended playback needs.
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    webview.setWebChromeClient(new MyChromeClient());
    webview.setWebViewClient(new MyBrowser());
  }

  @Override
  public void setVisibility(int visibilityValue) {
    QplayLogger.LogRemote(LOG_TAG, "Powered - Set webview visible: "+visibilityValue);
    if (webview != null) {
      QplayLogger.LogRemote(LOG_TAG, "Powered - Set inner webview visible: "+visibilityValue);
      webview.setVisibility(visibilityValue);
    }
  }

  @Override
  public String getUserAgent() {
    if (webview != null) {
      return webview.getSettings().getUserAgentString();
    }
    return webViewWasNull;
  }

  @Override
  public void loadUrl(String webUrl) {
    QplayLogger.LogRemote(LOG_TAG, "Load url called.");
    url = webUrl;
    if (webview != null) {
      // getUrl is null before any page loads, which forces the first load; after that, an empty or
      // identical URL is ignored, so a repeated call does not restart the current page.
      String activeUrl = getActiveUrl();
      if (activeUrl == null) {
        webview.loadUrl(webUrl);
      } else if (!webUrl.isEmpty() && webUrl.compareTo(activeUrl) != 0) {
        webview.loadUrl(webUrl);
      }
    } else {
      // After destroy, this rebuilds the view but does not load webUrl; a further loadUrl call is
      // needed for that.
      setupWebView();
    }
  }

  @Override
  public WebView getWebView() {
    return webview;
  }

  @Override
  public void loadSplashScreen(RelaseType type) {
    if (RelaseType.Production == type) {
      loadUrl("file:///android_asset/splashscreen.html");
    } else {
      loadUrl("file:///android_asset/splashscreenbeta.html");
    }
  }

  @Override
  public String getActiveUrl() {
    if (webview != null) {
      return webview.getUrl();
    }

    return webViewWasNull;
  }

  /**
   * Supplies a 1x1 ARGB bitmap, whose pixels start fully transparent, as the image shown before a
   * video plays, instead of the default poster.
   */
  private class MyChromeClient extends WebChromeClient {
    @Override
    public Bitmap getDefaultVideoPoster() {
      return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
  }

  private class MyBrowser extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url.contains("splashscreen.html")) {
        view.loadUrl(url);
      }
      return true;
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      loadSplashScreen(RelaseType.Production);
      MainActivity.getInstance().setStatusMessage("Error: " + description + "(" + errorCode + ")");
    }

    /**
     * getWebView reads the outer field, so this relaunch depends on destroy not having run first.
     */
    public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
      QplayLogger.LogRemote(LOG_TAG, "System killed the WebView rendering process " +
              "to reclaim memory. Recreating...");

      if (view != null) {
        Player.triggerRelaunchPlayer(getWebView().getContext());
      }
      QplayLogger.LogRemote(LOG_TAG, "The WebView rendering process crashed!");
      // Returning true keeps the app from being closed along with the renderer
      return true;
    }
  }

  @Override
  public void reloadWebView() {
    if (webview!=null)
      webview.reload();
  }

  @Override
  public WebViewType getType() {
    return WebViewType.ChromeWebView;
  }


  @Override
  public void destroy() {
    if (webview!=null) {
      webview.removeAllViews();
      webview.destroy();
      webview = null;
    }
  }

  @Override
  public void clearWebViewData() {
    if (webview!=null) {
      webview.clearCache(true);
      webview.clearFormData();
      webview.clearHistory();
    }
    // Cookies are cleared through the shared CookieManager even when no view exists; the null
    // arguments mean no completion callback.
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().removeSessionCookies(null);
  }
}
