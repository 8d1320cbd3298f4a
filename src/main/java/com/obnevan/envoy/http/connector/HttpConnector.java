/*
 * Fetches HTTP parameters from one host per call. The constructor builds a single Apache
 * HttpClient with TLS settings and a redirect rule, and every later call shares it.
 * retrieveParameters resolves the host from the config. For each parameter it turns the
 * HttpRequest into a GET, POST or PUT through the RequestType enum, runs it with fixed timeouts
 * and reads the reply through translateResponse into the API's HttpResponse. Each parameter gets a
 * valid value, or an error value if anything throws, so one failure never stops the rest. shutdown
 * closes the shared client.
 */
package com.obnevan.envoy.http.connector;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Bytes;
import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.ConnectorResult;
import com.obnevan.envoy.api.client.HostnameResolver;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.http.HttpParam;
import com.obnevan.envoy.api.common.http.HttpRequest;
import com.obnevan.envoy.api.common.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public class HttpConnector implements Connector<HttpRequest, HttpResponse>
{
	/**
	 * In milliseconds (10 s). Used both for waiting on a pooled connection and as the socket read
	 * timeout.
	 */
	private static final int TIMEOUT = 10_000;
	
	/**
	 * In milliseconds (3 s). Used only for establishing the TCP connection.
	 */
	private static final int CONNECT_TIMEOUT = 3_000;
	
	private static final Logger LOGGER = Logger.getLogger(HttpConnector.class.getName());
	
	/**
	 * Built once in the constructor, used by every retrieveParameters call and closed by shutdown.
	 */
	private final HttpClient httpClient;
	
	public HttpConnector()
	{
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		// Must run before build(), because the builder takes in the SSL settings only when the
		// client is built.
		initializeSsl(httpClientBuilder);
		/*
		Allow redirects for every request method.
		 */
		httpClientBuilder.setRedirectStrategy(new DefaultRedirectStrategy()
		{
			// DefaultRedirectStrategy by default treats only GET and HEAD as redirectable, so
			// without this a POST or PUT answered with a redirect status would not be followed.
			@Override
			protected boolean isRedirectable(String method)
			{
				return true;
			}
		});
		httpClient = httpClientBuilder.build();
	}
	
	@Override
	public Collection<Param<HttpRequest, HttpResponse>> getSupported(Collection<Param> params)
	{
		// ImmutableSet.copyOf drops duplicate parameters and throws on null elements. Only
		// HttpParam instances survive the filter, and they are collected into a new set.
		return ImmutableSet.copyOf(params).stream().filter(HttpParam.class::isInstance).map(HttpParam.class::cast).collect(Collectors.toSet());
	}
	
	@Override
	public ConnectorResult<HttpRequest, HttpResponse> retrieveParameters(Collection<? extends Param<HttpRequest, HttpResponse>> params, Map<ConfigParam, ParamValue> configParams)
	{
		Map<Param<HttpRequest, HttpResponse>, ParamValue<HttpResponse>> result = new HashMap<>();
		
		// The host comes from the config alone, so the same HttpHost is the target for every
		// parameter in this call.
		HttpHost host = new HttpHost(HostnameResolver.getFromConfig(configParams));
		for (Param<HttpRequest, HttpResponse> p : params)
		{
			try
			{
				HttpRequest parameter = p.getParameter();
				// Example: an unreachable host fails after about 3 s on connect, while a connected
				// server that stalls is given 10 s between packets.
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(TIMEOUT)
						.setConnectTimeout(CONNECT_TIMEOUT)
						.setSocketTimeout(TIMEOUT)
						.build();
				HttpRequestBase request = getRequest(parameter);
				request.setConfig(requestConfig);
				// The handler reads the whole body before execute returns. Status codes are not
				// checked here, so a 404 reply still becomes a valid value carrying status 404.
				HttpResponse response = httpClient.execute(host, request, this::translateResponse);

				result.put(p, p.getValidValue(response));
			}
			catch (Exception e)
			{
				// Catching Exception also covers the RuntimeException from getRequest for an
				// unsupported method, so such a parameter gets an error value like an I/O failure.
				LOGGER.log(Level.SEVERE, "Exception retrieving value for parameter", e);
				result.put(p, p.getErrorValue());
			}
		}
		// The config goes back unchanged, since this connector discovers nothing about the host.
		return new ConnectorResult<>(result, configParams);
	}
	
	private static void initializeSsl(HttpClientBuilder httpClientBuilder)
	{
		SSLContextBuilder builder = new SSLContextBuilder();
		// HttpClientBuilder ignores this verifier once a socket factory is set, so it only takes
		// effect when the factory setup below fails.
		httpClientBuilder.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		try
		{
			/* Trust the certificates that the JVM trusts, for the host names that they name */
			builder.loadTrustMaterial((TrustStrategy) null);
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			httpClientBuilder.setSSLSocketFactory(sslsf);
		}
		catch (Exception e)
		{
			// The client is still built, with the builder's default SSL setup.
			LOGGER.log(Level.WARNING,"Exception setting custom SSL trust strategy, https connections may fail", e);
		}
	}
	
	/**
	 * Reads the entity fully into memory and maps status, content type and headers into the API
	 * response type. A reply without an entity gives an empty byte array.
	 */
	private HttpResponse translateResponse(org.apache.http.HttpResponse resp) throws IOException
	{
		List<Byte> res = new LinkedList<>();
		
		InputStream content = resp.getEntity() != null ? resp.getEntity().getContent() : InputStream.nullInputStream();
		byte[] buf = new byte[4096];
		int read;
		// Stops when read returns -1 at end of stream; with a non-empty buffer, read never returns
		// 0 before that.
		while ((read = content.read(buf)) > 0)
		{
			for (int i = 0; i < read; ++i)
			{
				res.add(buf[i]);
			}
		}
		// Headers repeated under the same name are joined in arrival order. Example: two
		// Set-Cookie headers "a=1" and "b=2" become "a=1, b=2". Keys are case-sensitive, so "X-A"
		// and "x-a" stay separate.
		Map<String, String> headers = Arrays.stream(resp.getAllHeaders()).collect(Collectors.toMap(Header::getName, Header::getValue, (first, second) -> first + ", " + second));
		
		// The content type is null when there is no entity or the entity has no Content-Type.
		return new HttpResponse(Bytes.toArray(res), resp.getEntity() != null && resp.getEntity().getContentType() != null ? resp.getEntity().getContentType().getValue() : null, resp.getStatusLine().getStatusCode(), headers);
	}
	
	/**
	 * The cast holds because HttpClientBuilder.build returns a CloseableHttpClient. Later
	 * retrieveParameters calls still go through this closed client.
	 */
	@Override
	public void shutdown()
	{
		try
		{
			((Closeable) httpClient).close();
		}
		catch (IOException e)
		{
			LOGGER.log(Level.WARNING, "Exception closing the HTTP client", e);
		}
	}
	
	/**
	 * The method name is matched case-insensitively. A null or unknown method, such as DELETE,
	 * throws.
	 */
	private static HttpRequestBase getRequest(HttpRequest request)
	{
		RequestType requestType = RequestType.getByName(request.getMethod());
		if (requestType != null)
		{
			return requestType.provider.getRequest(request);
		}
		throw new RuntimeException("Unsupported request type: " + request.getMethod());
	}
	
	/**
	 * Implemented by each RequestType constant as a lambda that builds the Apache request for it.
	 */
	private interface RequestProvider
	{
		HttpRequestBase getRequest(HttpRequest request);
	}
	
	/**
	 * Each constant's name is the HTTP method it handles. GET ignores the request content, while
	 * POST and PUT send it as the body.
	 */
	private enum RequestType
	{
		GET((request) -> {
			HttpGet req = new HttpGet(request.getPath());
			configureHeaders(req, request.getHeaders());
			return req;
		}), POST((request) -> {
			HttpPost req = new HttpPost(request.getPath());
			configureHeaders(req, request.getHeaders());
			req.setEntity(prepareEntity(request));
			return req;
		}), PUT((request) -> {
			HttpPut req = new HttpPut(request.getPath());
			configureHeaders(req, request.getHeaders());
			req.setEntity(prepareEntity(request));
			return req;
		});
		
		private RequestProvider provider;
		
		/**
		 * The content array must not be null. The declared length is the array length, and the
		 * media type becomes the entity's Content-Type.
		 */
		private static BasicHttpEntity prepareEntity(HttpRequest request)
		{
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(new ByteArrayInputStream(request.getContent()));
			entity.setContentLength(request.getContent().length);
			entity.setContentType(request.getMediaType());
			return entity;
		}
		
		/**
		 * addHeader appends instead of replacing. A null map adds no headers.
		 */
		private static void configureHeaders(HttpMessage request, Map<String, String> headers)
		{
			if (headers != null)
			{
				headers.forEach(request::addHeader);
			}
		}

		RequestType(RequestProvider provider)
		{
			this.provider = provider;
		}

		public static RequestType getByName(String name)
		{
			// Example: "post" matches POST. No match, including a null name, gives null.
			return Arrays.stream(values()).filter(r -> r.name().equalsIgnoreCase(name)).findFirst().orElse(null);
		}
	}
}
