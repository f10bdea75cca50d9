/*
 * Performs a blocking HTTP GET with 60-second connect and read timeouts, asks for gzip, and
 * returns the body as text. A gzip Content-Encoding is handled by inflating the stream into a
 * buffer. Without that header, the body is read as a string, and its first two bytes are still
 * checked for the gzip magic number. Non-200 responses also return their body text, and null is
 * returned only when an exception is thrown.
 */
package com.obdarel.wearable.smartband2.weather;

import android.net.TrafficStats;

import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 *  Fetches the content of a URL over HTTP, unpacking gzip-compressed responses
 *  and logging the traffic used.
 */
public class WeatherFetcher {

	public String fetchUrl(String url){
		Logger.debug("weatherinfo", "url = " + url);

		HttpParams params = createHttpParams();

		HttpGet httpGet = new HttpGet(url);
		httpGet.setParams(params);
		httpGet.addHeader("Accept-Encoding", "gzip");

		ByteArrayBuffer baf = new ByteArrayBuffer(4096);

		// TrafficStats counts per UID, so any other traffic from this app during the request is
		// included in the logged difference.
		long beforeRxByte = TrafficStats.getUidRxBytes(WelcomeActivity.appUid);
		long beforeTxByte = TrafficStats.getUidTxBytes(WelcomeActivity.appUid);

		String result;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try{
			HttpResponse httpResponse = null;
			httpResponse = httpClient.execute(httpGet);

			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = httpResponse.getEntity();
                Logger.debug("weatherinfo","abc getContentEncoding() = " + entity.getContentEncoding());
				// Inflated bytes collect in the growable buffer and are decoded as UTF-8 once the
				// stream ends; the finally block closes the gzip stream even if reading throws.
				if (entity.getContentEncoding() != null &&
						entity.getContentEncoding().getValue().contains("gzip")) {
					Logger.debug("weatherinfo","contains gzip in header!");
					GZIPInputStream gin = new GZIPInputStream(entity.getContent());
					byte buff[] = new byte[4096];
					int len = 0;
					try {
						while ((len = gin.read(buff)) != -1) {
							baf.append(buff, 0, len);
						}
					} finally {
						gin.close();
					}
					result = new String(baf.toByteArray(),"utf-8");
				}else {
					Logger.debug("weatherinfo","not contains gzip in header!");
					result = EntityUtils.toString(httpResponse.getEntity());

					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(result.getBytes());
					BufferedInputStream bis = new BufferedInputStream(byteArrayInputStream);
					// mark(2) lets reset() rewind after the two header bytes are read, so the gzip
					// stream sees the whole body.
					bis.mark(2);
					// 取前两个字节
					byte[] header = new byte[2];
					int headerBytesRead = bis.read(header);
					// reset输入流到开始位置
					bis.reset();

					// 判断是否是GZIP格式
					if (headerBytesRead != -1 && ((header[0] & 0xff) | ((header[1] & 0xff) << 8)) == GZIPInputStream.GZIP_MAGIC) {
						// The bytes are combined low byte first, so 0x1f followed by 0x8b gives
						// 0x8b1f, which equals GZIP_MAGIC.
						Logger.debug("weatherinfo","getRequest deal with gzip");
						InputStream gzipStream = new GZIPInputStream(bis);
						int ln = 0;
						while (ln == 0) {
							ln = gzipStream.available();
						}
						byte[] decompressed = new byte[ln];
						int readIndex = 0;
						// read may return fewer bytes than asked for, so the offset moves forward
						// by each count until ln bytes are filled.
						while (readIndex < ln) {
							readIndex = readIndex+gzipStream.read(decompressed,readIndex,ln-readIndex);
						}
						result = new String(decompressed, "utf-8");
						bis.close();
					}
				}
				Logger.info("weatherinfo", "getRequest httpResponse OK: " + result);
			}else{
				// Error responses still give back their body text, so a null check alone does not
				// separate an error page from success.
				result = EntityUtils.toString(httpResponse.getEntity());
				Logger.debug("weatherinfo", "getRequest httpResponse ERROR code: " + httpResponse.getStatusLine().getStatusCode() + result);
			}

		}catch(Exception e){
			Logger.error("weatherinfo", e.toString());
			e.printStackTrace();
			return null;
		} finally {
			// Shutting down the connection manager releases connections on every path, including
			// the exception path.
			httpClient.getConnectionManager().shutdown();
		}

		long afterRxByte = TrafficStats.getUidRxBytes(WelcomeActivity.appUid);
		long afterTxByte = TrafficStats.getUidTxBytes(WelcomeActivity.appUid);
		Logger.debug("weatherinfo", "jdoe add, Weather get data, RXByte = " +
				(afterRxByte - beforeRxByte) + " TxByte = " + (afterTxByte - beforeTxByte));

		return result;
	}

	/**
	 * Reads big-endian, so {0x01, 0x02} gives 0x0102 = 258. The low byte is masked so that a
	 * negative b[index + 1] does not set the high bits.
	 */
	public short readShort(byte[] b, int index) {
		return (short) (((b[index] << 8) | b[index + 1] & 0xff));
	}

	/**
	 * Both timeouts are in milliseconds: 60 s to connect and 60 s of idle time between reads.
	 */
	private HttpParams createHttpParams(){
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		return params;
	}
}
