/*
 * Polls a SHOUTcast server for the current song title and looks up album cover links for it,
 * keeping all results in fields of the shared SRApp object. The constructor fills in the server
 * host and port from the configured link. getData opens a raw socket, sends an HTTP/1.0 request
 * chosen by the detected server version, and passes the reply to parseResponse, which updates
 * CurrentSongTitle. getAlbumCover turns that stored title into search keywords, signs a query with
 * HMAC-SHA256 and extracts a detail-page URL and an image URL from the XML reply, so it is
 * meaningful only after a poll has set a title.
 */
package biz.minerio.sr;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Shoutcast {
	
	/**
	 * Shared application state holding the server settings, version, current title and cover URLs
	 * that every method reads or writes.
	 */
	private SRApp radio;
	public Shoutcast(	SRApp gradio	)
	{
		radio = gradio;
		if( radio.SHOUTcastDomain==null )
		{

			Pattern pattern = Pattern.compile("http://(.*?):(.*?)/", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(radio.getString(R.string.app_shoutcast_link));
			if( matcher.find() )
			{
				radio.SHOUTcastDomain = matcher.group(1);
				radio.SHOUTcastPort = matcher.group(2);
			}
		}
	}

	
	/**
	 * Returns true only when a title was found and differs from the stored one; no match or an
	 * unchanged title gives false. The format is chosen from SHOUTcastVersion, so the version must
	 * be set first.
	 */
	private boolean parseResponse( String data )
	{
		boolean songChange = false;
		if( radio.SHOUTcastVersion == 1 )
		{
			// v1 servers answer /7.html with a comma-separated list; the 7th field is the song title
			Pattern pattern = Pattern.compile("</head><body>(.*?),(.*?),(.*?),(.*?),(.*?),(.*?),(.*?)</body></html>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(data);
			if( matcher.find() )
			{
				// Only the &apos; entity is decoded; any other entities are kept as they are.
				String title = matcher.group(7).replace("&apos;", "\'");
				if( !radio.CurrentSongTitle.equals(title) )
				{
					radio.CurrentSongTitle = title;
					return true;
				}
			}
		}
		else {
			// v2 servers answer /stats with XML; the text of the first SONGTITLE element is taken.
			Pattern pattern = Pattern.compile("<SONGTITLE>(.*?)</SONGTITLE>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(data);
			if( matcher.find() )
			{
				String title = matcher.group(1).replace("&apos;", "\'");
				if( !radio.CurrentSongTitle.equals(title) )
				{
					radio.CurrentSongTitle = title;
					return true;
				}
			}
		}
				
		return songChange;
	}
	
	public boolean getAlbumCover()
	{
		radio.AlbumCoverDetailsURL = "";
		radio.AlbumCoverImageURL = "";
		
		// Example: "AC/DC - T.N.T." becomes "AC DC   T N T ", then "ac dc t n t " after
		// lowercasing and collapsing spaces, then "ac%20dc%20t%20n%20t%20".
		String keywords = radio.CurrentSongTitle.replaceAll("[^A-Za-z0-9]", " ");
		keywords = keywords.toLowerCase();
		while (keywords.contains("  ")) {
		    keywords = keywords.replace("  ", " ");
		}
		keywords = keywords.replace(" ", "%20");
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		// The string to sign is the method, host and path on separate lines, followed by the
		// query. The same Query string is sent later, so the signed text and the sent text match.
		String VSign = "GET\n" +
		               "ecs.amazonaws.com\n" +
		               "/onca/xml\n";
		String Query = "s=s&Keywords=" + keywords + "&Timestamp=" + dateFormat.format(new Date());
		// The timestamp's colons are percent-encoded before signing, so 12:30:00 is both signed
		// and sent as 12%3A30%3A00.
		Query = Query.replace(",", "%2C");
		Query = Query.replace(":", "%3A");
		   


		try
		{
			VSign += Query;

			// sign the request with HMAC-SHA256
			Mac mac = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret = new SecretKeySpec("YOUR_AWS_SECRET_KEY".getBytes(), "HmacSHA256");
			mac.init(secret);
			byte[] digest = mac.doFinal(VSign.getBytes());
			byte[] output = Base64.encode(digest, Base64.NO_WRAP);
		    // Base64 output can contain +, / and =, so it is URL-encoded before being appended as
		    // a parameter.
		    String Signature = URLEncoder.encode(new String(output));

		    Query += "&Signature=" + Signature;
		    HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet();
	
		    URI website = new URI(   "http://ecs.amazonaws.com/onca/xml?" + Query);
		    httpget.setURI(website);		
		    HttpResponse response = httpclient.execute(httpget);

		    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    StringBuffer sb = new StringBuffer("");
		    String line = "";
		    String NL = System.getProperty("line.separator");
		    while ((line = in.readLine()) != null) {
		        sb.append(line + NL);
		    }
		    in.close();
		    
		    String xml = sb.toString();
		    // Only the no-match error code gives false. Any other reply returns true, even when no
		    // item or image is found and the URL fields stay empty.
		    if( xml.contains("<Code>AWS.ECommerceService.NoExactMatches</Code>") )
		    {
		    	return false;
		    }
		    else {
				
				Pattern pattern = Pattern.compile("<Item>(.*?)</Item>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(xml);
				if( matcher.find() )
				{
					xml = matcher.group(1);
					// Within the first item, the detail URL must come before the medium image
					// block; the image URL is the first URL inside that block.
					pattern = Pattern.compile("<DetailPageURL>(.*?)</DetailPageURL>(.*?)<MediumImage>(.*?)</MediumImage>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
					matcher = pattern.matcher(xml);
					if( matcher.find() )
					{
						radio.AlbumCoverDetailsURL = matcher.group(1);
						pattern = Pattern.compile("<URL>(.*?)</URL>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						matcher = pattern.matcher(matcher.group(3));
						if( matcher.find() )
						{
							radio.AlbumCoverImageURL = matcher.group(1);
						}
					}
				}			
				return true;
		    }
		    
		    
		} catch (Exception ex) {}
		return false;
	}
	
	public boolean getData()
	{
		try {
			// version unknown: probe /stats and fall back to v1 if the server rejects it
			if( radio.SHOUTcastVersion == 0 )
			{
				InetAddress serverAddr = InetAddress.getByName(radio.SHOUTcastDomain);
				Log.d("ClientActivity", "C: Connecting...");
				Socket socket = new Socket(serverAddr, Integer.parseInt(radio.SHOUTcastPort));
				PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
				out.println("GET /stats?sid=1 HTTP/1.0\r\nUser-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.68 Safari/534.24\r\n\r\n");
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String inputLine;
				String result = "";
				inputLine = in.readLine();
				result += inputLine;
				while ((inputLine = in.readLine()) != null)
					result += inputLine;


				in.close();
				socket.close();
				// A v1 server rejects /stats with "Invalid resource". In that case the version is
				// saved as 1 and control falls through to the block below to fetch /7.html.
				// Otherwise the probe reply is already a v2 stats page and is parsed straight
				// away.
				if( result.contains("Invalid resource") )
				{
					radio.SHOUTcastVersion = 1;
				}
				else
				{
					radio.SHOUTcastVersion = 2;
					return parseResponse( result );
				}


			}
			{
				// Runs on every call once the version is known, and also right after a probe that
				// detected v1.
				InetAddress serverAddr = InetAddress.getByName(radio.SHOUTcastDomain);
	
				Log.d("ClientActivity", "C: Connecting...");
				Socket socket = new Socket(serverAddr, Integer.parseInt(radio.SHOUTcastPort));
				PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
				if( radio.SHOUTcastVersion == 1 )
					out.println("GET /7.html HTTP/1.0\r\nUser-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.68 Safari/534.24\r\n\r\n");
				else
					out.println("GET /stats?sid=1 HTTP/1.0\r\nUser-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.68 Safari/534.24\r\n\r\n");
				
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String inputLine;
				String result = "";
				while ((inputLine = in.readLine()) != null)
					result += inputLine;
				in.close();
				socket.close();
	
	
	
				return parseResponse( result );
			}
				
		}
		catch (Exception e) { 			
			Log.d("ClientActivity", e.getMessage());
			// Any failure in lookup, connection or parsing clears the stored title.
			radio.CurrentSongTitle = "";
		}
		// Reached only after an exception, so callers get true with an empty title.
		return true;
	}
}
