/*
 * Builds an HttpClient with one-minute connect and read timeouts. It routes through the carrier
 * proxy when NetworkUtils reports a WAP connection and supplies a proxy host.
 */
package com.meltalia.download;

import android.content.Context;
import android.util.Log;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public final class HttpClientFactory
{
  private int mConnectTimeout = 60000;
  private int mSocketTimeout = 60000;

  public final HttpClient createClient(Context context)
  {
    HttpClient localDefaultHttpClient = new DefaultHttpClient();
    if (NetworkUtils.isWapNetwork(context))
    {
      Log.e("======wap", "=======wap");
      String proxyHost = NetworkUtils.getProxyHost(context);
      int proxyPort = NetworkUtils.getProxyPort(context);
      // A WAP connection with no proxy host falls back to a direct connection with the same
      // timeouts.
      if (proxyHost != null)
      {
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        // http.route.default-proxy is the parameter the Apache client reads for its default proxy
        // route.
        localDefaultHttpClient.getParams().setParameter("http.route.default-proxy", proxy);
      }
    }
    // Both values are in milliseconds, so 60000 is one minute.
    HttpConnectionParams.setConnectionTimeout(localDefaultHttpClient.getParams(), this.mConnectTimeout);
    HttpConnectionParams.setSoTimeout(localDefaultHttpClient.getParams(), this.mSocketTimeout);
    return localDefaultHttpClient;
  }
}
