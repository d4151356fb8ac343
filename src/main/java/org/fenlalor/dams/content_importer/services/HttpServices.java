package org.fenlalor.dams.content_importer.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.fenlalor.dams.content_importer.App;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;
import org.fenlalor.dams.content_importer.utils.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServices extends AlfrescoServiceBase {
    private static final Logger log = LoggerFactory.getLogger(HttpServices.class);

    BasicCookieStore cookieStore = new BasicCookieStore();

    
    public HttpServices(App app) {
        super(app);
    }


    /**
     * Attempts to reach server in supplied url. If no port specified, the standard http(s) ports are used
     * based on the url type (http or https) given.
     * 
     * @return true if server reached, else false
     */

    public boolean isServerReachable() {
        try {
            // A malformed host, or one without a scheme, makes URI.create or InetSocketAddress
            // throw IllegalArgumentException, which also returns false.
            URI uri = URI.create(this.host);
            String protocol = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            int fqPort = 0;
            if (port == -1) {
                if ("https".equalsIgnoreCase(protocol)) {
                    fqPort = 443;
                } else {
                    fqPort = 80;
                }
            } else {
                fqPort = port;
            }

            // Try to connect within 3 seconds
            try (Socket socket = new Socket()) {
                // This only opens and closes a TCP connection within 3000 ms. A true result means
                // the port accepts connections, not that the HTTP service answers.
                socket.connect(new InetSocketAddress(host, fqPort), 3000);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }


    /**
     * Posts the json from the input file to the server.
     * 
     * @return ActionStatus
     * @throws ClientProtocolException
     * @throws IOException
     */
    public ActionStatus processJsonPost() throws ClientProtocolException, IOException {
        HttpEntity entity = null;
        HttpPost httpPost = new HttpPost(host + cmdInputs.getUri());
        log.info("......... Processing JSON post. Posting to: {}", host + cmdInputs.getUri());
        String json = getJsonFromFile(cmdInputs.getFile());


        // Switch on jsonFormat. jsonFormat indicates whether the json is in raw json format
        // or whether it just has "formData" in the assumption that it can be converted to formData.

        if ("json".equals(cmdInputs.getJsonFormat())) {
            // raw json data format
            log.info("Using JSON raw data format.");
            entity = new StringEntity(json, ContentType.APPLICATION_JSON);
            httpPost.addHeader("accept", "application/json");
            httpPost.addHeader("Content-Type", "application/json");
        } else if ("jsonFormData".equals(cmdInputs.getJsonFormat())) {
            // Format is pseudo json but really meant for form data processing
            // Convert json to name/value pairs for formData.
            // Currently, this processing only caters to non-array json data.
            // Assumes that json fields can be converted to formData
            // and does so by converting to name/value pairs.
            log.info("Using jsonFormData format.");
            List<NameValuePair> formData = jsonToFormData(json);
            entity = new UrlEncodedFormEntity(formData, Consts.UTF_8);

        } else {
            throw new IllegalArgumentException("Invalid JSON Format: " + cmdInputs.getJsonFormat());
        }

        httpPost.setEntity(entity);
        httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
        HttpResponse response = execute(httpPost);

        // Any 2xx status counts as success, so 201 or 204 are recorded as SUCCEEDED. The body is
        // read for logging in both branches.
        if (response.getStatusLine().getStatusCode() / 100 == 2) {
            log.info("......... JSON Post succeeded.");
            log.debug("Response:");
            log.debug(getReponseBody(response));
            actionStatus.updateStatus(ActionStatusEnum.SUCCEEDED);
        } else {
            log.info("......... JSON post FAILED!");
            log.debug("Response:");
            log.debug(getReponseBody(response));
            actionStatus.updateStatus(ActionStatusEnum.FAILED);
        }
        // This returns the inherited actionStatus instance, updated in place rather than created
        // per call.
        return actionStatus;
    }


    /**
     * Posts the supplied formData.
     * 
     * @param formData the name/value pairs to post
     * @param url the target url
     * @return the server response
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse doPostFormData(List<NameValuePair> formData, String url)
            throws ClientProtocolException, IOException {
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formData, Consts.UTF_8);
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
        httpPost.setEntity(entity);

        // Each call builds a new client from the shared requestConfig. The response is handed back
        // with its body already read into memory, and the client closed.
        return execute(httpPost);
    }


    /**
     * Reads json from file.
     * 
     * @param file the file to read
     * @return the file content
     * @throws IOException
     */
    protected String getJsonFromFile(File file) throws IOException {
        log.debug("Getting JSON from file.");
        // Files.readString decodes as UTF-8 and throws on malformed input.
        Path filename = Path.of(file.getAbsolutePath());
        String json = Files.readString(filename);
        log.debug(json);
        return json;
    }


    /**
     * Converts the given json to a list of NameValuePairs
     * which is consumable as formData.
     * 
     * @param jsonString
     * @return a list of NameValuePairs for processing by a formData type POST
     * @throws JsonProcessingException
     * @throws JsonMappingException
     */
    private List<NameValuePair> jsonToFormData(final String jsonString)
            throws JsonMappingException, JsonProcessingException {
        List<NameValuePair> formData = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();

        // The top-level JSON must be an object, because an array or scalar makes readValue throw.
        // Pair order follows HashMap iteration, not file order. Numbers and booleans are sent as
        // their text.
        HashMap<String, Object> map = mapper.readValue(jsonString, HashMap.class);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            formData.add(new BasicNameValuePair(entry.getKey(), Objects.toString(entry.getValue(), null)));
        }
        return formData;
    }

}
