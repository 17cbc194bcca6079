/*
 * Contract for the player's web view wrapper, typed by the View it exposes, with enums naming
 * implementations and the release flavour that selects a splash page.
 */
package net.elmemex.player.webviews;

import android.view.View;

public interface IWebView<T extends View> {
  public enum WebViewType{
    ChromeWebView
  }
  public enum RelaseType{
    Production,
    Beta
  }

  void setVisibility(int visible);
  void loadUrl(String url);
  T getWebView();
  void loadSplashScreen(RelaseType type);
  String getActiveUrl();

  String getUserAgent();

  void reloadWebView();

  WebViewType getType();

  void destroy();

  void clearWebViewData();
}
