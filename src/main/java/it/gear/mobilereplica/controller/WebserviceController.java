/*
 * Fetches JSON from HTTP endpoints and uploads files as multipart posts, through one shared
 * instance. callWebService does a GET through returnInStream when it has no parameter map, or a
 * form-encoded POST through openPostConnection when it has one. It then reads the whole body,
 * drops any text before the first brace, can turn a fixed set of HTML entities into characters,
 * and parses a JSONObject. uploadFile writes the opening boundary and lets addMultiPartFile write
 * the part and the closing boundary, then reads the reply the same way. Caught exceptions end in a
 * null result instead of reaching the caller.
 */
package it.gear.mobilereplica.controller;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public final class WebserviceController {
	/**
	 * Created by getNewInstance on its first call and returned to every caller after that.
	 */
	private static WebserviceController instance = null;
	
	private WebserviceController() 
	{
		
	}
	
	/**
	 * Returns the single shared instance and creates it only when none exists yet.
	 */
	public static WebserviceController getNewInstance(){
		if(instance == null)
			instance = new WebserviceController(); 
		return instance;
	}

	/**
	 * Same as the three-argument form with no parameter map, so the request is always a GET.
	 */
	public JSONObject callWebService(String urlString, boolean flag)
	{
		return callWebService(urlString, flag, null);
	}

	/**
	 * A null result means no usable response: the connection failed, the status was not 200, or
	 * the body did not parse as a JSON object.
	 */
	public JSONObject callWebService(String urlString, boolean isSpecialCharConversionEnabled, Map<String, String> webserviceParamsMap){
		InputStream in = null;
		try{
			if(webserviceParamsMap == null)
				in = returnInStream(urlString);
			else
				in = openPostConnection(urlString, webserviceParamsMap);
			// If the first attempt gives no stream, one more attempt of the same kind, GET or
			// POST, is made; if that also gives null, the method returns null.
			if(in == null && webserviceParamsMap != null)
				in = openPostConnection(urlString, webserviceParamsMap);
			else if(in == null)
				in = returnInStream(urlString);
			
			if(in != null){
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder sbResponse = new StringBuilder();
			    String line = null;

			    // Each line gets a newline appended, so line breaks inside the body survive and
			    // the text always ends with a newline.
			    while ((line = reader.readLine()) != null) {
			    	sbResponse.append(line).append("\n");
			    	line = null;
			    }
			    in.close();
			    reader.close();
			    reader = null;
				
				String webServiceResponse = sbResponse.toString();
			    sbResponse = null;
				
				// Text before the first brace is dropped, e.g. OK, a newline, then {"a":1} becomes
				// {"a":1} plus a newline; a body with no brace is passed on unchanged.
				if(webServiceResponse.indexOf('{')!=-1)
					webServiceResponse = webServiceResponse.substring(webServiceResponse.indexOf('{'));

				String responseOfWebService;
				if(isSpecialCharConversionEnabled)
					responseOfWebService = convertHtmlSpecialCharacters(webServiceResponse);
				else
					responseOfWebService=webServiceResponse;
			        	        
		        webServiceResponse = null;
		        		                                
		        // A body that is a JSON array or other non-object text throws here, and the catch
		        // turns that into a null return.
		        JSONObject tempJSONResponse = new JSONObject(responseOfWebService);
		        responseOfWebService = null;
		        return tempJSONResponse;
			}
		}catch(Exception e){
			e.getMessage();
		}
		return null;
	}

	/**
	 * Unlike returnInStream, hands back the connected connection itself without checking the
	 * status, leaving the caller to read the code and the stream.
	 */
	public HttpURLConnection returnInStreamTV(String urlForInstream){
		try{
			HttpURLConnection conn = null;
			// A URL starting with the text null, as concatenating a null value into a string
			// produces, is rejected before any connection is opened.
			if(urlForInstream.startsWith("null"))
					return null;
			URL url= new URL(urlForInstream);
			conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The ten seconds cover connecting only; reading uses the connection's default
			// timeout.
			conn.setConnectTimeout(10000);
			conn.connect();
			return conn;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public BufferedInputStream returnInStream(String urlForInstream){
		
		try{
			HttpURLConnection conn= null;
			if(urlForInstream.startsWith("null"))
				return null;
			URL url= new URL(urlForInstream);
			conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setConnectTimeout(10000);
			conn.connect();
			
			// Only status 200 yields a stream; any other status, such as 204 or 404, gives null.
			int responseCode = conn.getResponseCode();

			if(responseCode == HttpURLConnection.HTTP_OK)
				return new BufferedInputStream(conn.getInputStream());
		}catch(Exception e){
			e.getMessage();
		}
		return null;
	}
	
	/**
	 * Sends the map as a form-encoded POST body and returns the response stream for status 200, or
	 * null for any other status or on an exception.
	 */
	private InputStream openPostConnection(String urlString, Map<String, String> webserviceParamsMap){
		try{
			HttpURLConnection conn= null;
			String postData = getEncodedData(webserviceParamsMap);
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setDoOutput(true);
			// Flushing pushes the body onto the connection before getResponseCode sends the
			// request and waits for the reply.
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(postData);
			writer.flush();
			postData = null;
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				return conn.getInputStream();
		}catch(Exception e){
			e.getMessage();
		}
		return null;
	}
	
	/**
	 * Builds key=value pairs joined by & in the map's iteration order. Only values are
	 * percent-encoded, and a null value becomes empty, e.g. q mapped to a b and lang mapped to
	 * null gives q=a+b&lang=.
	 */
	private String getEncodedData(Map<String, String> data) {
	      StringBuilder sb = new StringBuilder();
	      for(String key : data.keySet()) {
	         String value = null;
			try {
				value = data.get(key)==null ? "" : URLEncoder.encode(data.get(key),"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
	         // The separator goes before every pair but the first, so the result has no leading or
	         // trailing &.
	         if(sb.length()>0)
	            sb.append("&");

	         sb.append(key + "=" + value);
	      }
	      return sb.toString();
	   }
	
	/**
	 * replaceAll takes regular expressions, but these patterns hold no special characters, so each
	 * matches literally; entities outside this list, such as &amp;, stay as they are. The final
	 * trim removes the trailing newline added while reading.
	 */
	private String convertHtmlSpecialCharacters(String webServiceResponse) {
		webServiceResponse = webServiceResponse.replaceAll("&egrave;","è");
		webServiceResponse = webServiceResponse.replaceAll("&Egrave;","È");
		webServiceResponse = webServiceResponse.replaceAll("&eacute;","é");
		webServiceResponse = webServiceResponse.replaceAll("&Eacute;","É");
		webServiceResponse = webServiceResponse.replaceAll("&agrave;","à");
		webServiceResponse = webServiceResponse.replaceAll("&Agrave;","À");
		webServiceResponse = webServiceResponse.replaceAll("&ugrave;","ù");
		webServiceResponse = webServiceResponse.replaceAll("&Ugrave;","Ù");
		webServiceResponse = webServiceResponse.replaceAll("&ograve;","ò");
		webServiceResponse = webServiceResponse.replaceAll("&Ograve;","Ò");
		webServiceResponse = webServiceResponse.replaceAll("&igrave;","ì");
		webServiceResponse = webServiceResponse.replaceAll("&Igrave;","Ì");
		webServiceResponse = webServiceResponse.replaceAll("&raquo;","»");
		webServiceResponse = webServiceResponse.replaceAll("&laquo;","«");
		webServiceResponse = webServiceResponse.trim();
		return webServiceResponse;
	}
	
	/**
	 * Posts one file as multipart/form-data under the field name uploaded_file and parses the
	 * reply like callWebService. It always converts entities and reads the error stream for
	 * non-200 statuses, so a JSON error body is still returned.
	 */
	JSONObject uploadFile(String targetUrl, File file) {
        try {
            JSONObject jsonObject = null;
            HttpURLConnection conn = null;
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            // Must match the boundary that addMultiPartFile writes to close the body.
            final String boundaryString = "*****";

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundaryString);


            conn.setConnectTimeout(10000);

            final DataOutputStream dos=new DataOutputStream(conn.getOutputStream());
            String strTyBound = "--" +boundaryString+ "\r\n";
            dos.writeBytes(strTyBound);
            addMultiPartFile(dos, "uploaded_file", file);
            // Asking for the status sends everything written so far, so addMultiPartFile must have
            // finished writing before this call.
            int responceCode = conn.getResponseCode();
            InputStream inputStream;

            if(responceCode == HttpURLConnection.HTTP_OK)
                inputStream = conn.getInputStream();
            else
                inputStream = conn.getErrorStream();
            if(inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sbResponse = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sbResponse.append(line).append("\n");
                }
                inputStream.close();
                reader.close();
                String webServiceResponse = sbResponse.toString();
                if (webServiceResponse.indexOf('{') != -1)
                    webServiceResponse = webServiceResponse.substring(webServiceResponse.indexOf('{'));
                String responseOfWebService;

                responseOfWebService = convertHtmlSpecialCharacters(webServiceResponse);

                JSONObject tempJSONResponse = new JSONObject(responseOfWebService);
                jsonObject = tempJSONResponse;
            }

            dos.flush();
            dos.close();
            conn.disconnect();
            return jsonObject;
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    /**
     * Writes the part header, the file's bytes and the closing boundary after the opening boundary
     * that uploadFile has already written.
     */
    private static void addMultiPartFile(DataOutputStream dos, String intentName, File file) {
        final String boundaryString = "*****";
        String strTyBound;

        FileInputStream fis;
        try {
            fis = new FileInputStream(file);

            dos.writeBytes("Content-Disposition: form-data; name=\"" + intentName + "\"\r\n");
            dos.writeBytes("\r\n");
            // Chunks are at most 1 MiB and sized by available(). A 2.5 MiB file reads 1048576,
            // 1048576, then 524288 bytes, and the next read of length 0 returns 0, which ends the
            // loop. An empty file writes no data but still gets the trailer.
            int bufferSize = Math.min(fis.available(), 1048576);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fis.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bufferSize = Math.min(fis.available(), 1048576);
                bytesRead = fis.read(buffer, 0, bufferSize);
            }
            dos.writeBytes("\r\n");
            strTyBound = "--" +boundaryString+ "--" + "\r\n";
            dos.writeBytes(strTyBound);
        } catch(OutOfMemoryError e) {
            e.printStackTrace();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
