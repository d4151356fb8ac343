package org.fenlalor.dams.content_importer.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.fenlalor.dams.content_importer.App;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;
import org.fenlalor.dams.content_importer.models.responses.entry.RootEntry;
import org.fenlalor.dams.content_importer.utils.CSV;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AlfrescoServiceBase {
    private static final Logger log = LoggerFactory.getLogger(AlfrescoServiceBase.class);
    protected static final String DEFAULT_UPLOADED_CONTENT_TYPE = "cm:content";
    protected static final String QUOTE = "\"";
    protected static final String FWDSLASH = "/";
    protected static final String COMMA = ",";
    protected static final String VISIBILITY_MODERATED = "MODERATED";
    protected static final String LF = "\n";
    protected static final String PROP_CUP_CONTENT_TYPE = "cupContentTypes";

    protected App cmdInputs;
    protected String host;
    protected ActionStatus actionStatus;
    protected RequestConfig requestConfig;

    public AlfrescoServiceBase(App app) {
        this.cmdInputs = app;
        this.host = cmdInputs.getHost();

        this.actionStatus = new ActionStatus();
        // The timeout argument is in seconds: 30 becomes 30000 ms. Only the connect and
        // connection-request timeouts are set.
        this.requestConfig = RequestConfig.custom()
                .setConnectTimeout(this.cmdInputs.getTimeout() * 1000)
                .setConnectionRequestTimeout(this.cmdInputs.getTimeout() * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
    }

    /**
     * Sends the request with a client built from the shared requestConfig. The body is read into
     * memory before the client and its connection are closed, so callers read the returned
     * response as before.
     */
    protected HttpResponse execute(HttpUriRequest request) throws IOException {
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
                CloseableHttpResponse response = httpClient.execute(request)) {
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }

    protected String getReponseBody(HttpResponse httpResponse) throws ParseException, IOException {
        // Any failure, including a missing entity, is logged and returns "". Callers can't tell an
        // empty body from a failed read.
        try {
            HttpEntity entity = httpResponse.getEntity();

            return EntityUtils.toString(entity);
        } catch (Exception e) {
            log.warn("Unable to retrieve body of response.  Response is empty.");
        }

        return "";
    }

    /**
     * Method extracts the nodeId from the JSON entry in the response body.
     * 
     * @param responseStr
     * @return the base name of the entry's id
     * @throws JsonProcessingException
     * @throws JsonMappingException
     */
    protected String extractNodeId(String responseStr) throws JsonMappingException, JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // A default mapper fails on unknown top-level keys; a missing "entry" leads to a
        // NullPointerException below.
        RootEntry rootEntry = mapper.readValue(responseStr, RootEntry.class);

        log.debug("Extracting NodeID from String:");
        log.debug(rootEntry.toString());

        return FilenameUtils.getBaseName(rootEntry.getEntry().getId());
    }

    /**
     * Method determines if row should be skipped based on the --ranges argument.
     * 
     * @param i
     * @return True if the row is not in range
     */
    protected boolean skipRow(int i) {
        // Row indexes not contained in the ranges argument are skipped.
        boolean shouldSkip = !this.cmdInputs.getRanges().contains(i);

        if (shouldSkip) {
            log.info("   Skipping row because not in range.");
        }

        return shouldSkip;
    }

    /**
     * Method determines if processsing should commence and a single create/update
     * request should be performed.
     * 
     * @param csv
     * @param i
     * @return True
     */
    protected boolean shouldIterate(CSV csv, int i, int processed) {
        log.info("Processing CSV row " + i);

        // when max rows specified and reached, stop processing.
        if (processed == this.cmdInputs.getMaxRows()) {
            log.debug("   Max rows reached.");
            return false;
        }

        // stop when the max range index has been passed.
        if (this.cmdInputs.getRanges().overMax(i)) {
            log.debug("   Ending processing because over max range.");
            return false;
        }

        // this should ensure we are not attempting to read past end of csv
        if (!csv.getRowIterator().hasNext()) {
            log.debug("   End of CSV has been reached.");
            return false;
        }

        // At this point hasNext has already returned true, so this always returns true.
        return csv.getRowIterator().hasNext();
    }

    protected void writeResponseHeaders(HttpResponse response, String file) throws IOException {
        Header[] headers = response.getAllHeaders();
        StringBuffer json = new StringBuffer("{");

        // With no file name, nothing is built or written.
        if (file == null) {
            return;
        }

        for (Header header : headers) {
            // Headers are also printed to standard output.
            System.out.println("Key : " + header.getName() + " ,Value : " + header.getValue());

            json.append(QUOTE).append(header.getName()).append(QUOTE).append(":");
            json.append(QUOTE).append(header.getValue()).append(QUOTE).append(COMMA);
        }

        // remove last comma
        json = truncateTrailing(json).append(" }");

        writeBuffer(file, json);
    }

    protected void writeBuffer(String file, StringBuffer sb) throws IOException {
        // FileWriter without the append flag overwrites any existing file and uses the platform
        // default charset.
        BufferedWriter bwr = new BufferedWriter(new FileWriter(new File(file)));

        bwr.write(sb.toString());

        bwr.flush();
        bwr.close();
    }

    protected StringBuffer truncateTrailing(StringBuffer stringBuffer) {
        // This removes the last character. An empty buffer makes the length -1, and setLength
        // throws.
        stringBuffer.setLength(stringBuffer.length() - 1);
        return stringBuffer;
    }

    protected ActionStatusEnum determineActionStatus(List<ActionStatusEnum> actionStatusList) {
        int succeeded = 0;
        int failed = 0;
        int partial = 0;

        for (ActionStatusEnum actionStatus : actionStatusList) {
            if (ActionStatusEnum.FAILED == actionStatus) {
                failed++;
            }

            if (ActionStatusEnum.SUCCEEDED == actionStatus) {
                succeeded++;
            }

            if (ActionStatusEnum.PARTIAL_FAIL == actionStatus) {
                partial++;
            }
        }

        // Each status is returned only when every item has it. Mixed lists give PARTIAL_FAIL, so
        // [FAILED, SUCCEEDED] gives PARTIAL_FAIL. Empty lists fall through to SUCCEEDED.
        if (failed > 0 && succeeded == 0 && partial == 0) {
            return ActionStatusEnum.FAILED;
        }

        if (succeeded > 0 && failed == 0 && partial == 0) {
            return ActionStatusEnum.SUCCEEDED;
        }

        if (failed > 0 || partial > 0) {
            return ActionStatusEnum.PARTIAL_FAIL;
        }

        return ActionStatusEnum.SUCCEEDED;
    }

    protected String normalizeGroupId(String groupId) {
        // "editors" becomes "GROUP_editors". Blank ids come back unchanged, and a null id throws.
        // The prefix check is case-sensitive, so "group_x" becomes "GROUP_group_x".
        if (!groupId.startsWith("GROUP_") && !groupId.isBlank()) {
            return "GROUP_" + groupId;
        }

        return groupId;
    }

    protected void writeString(String outString, File outFile) throws IOException {
        Path outputFile = Path.of(outFile.toString());
        // Writes UTF-8, creating the file or truncating an existing one.
        Files.writeString(outputFile, outString);
    }

    public void setActionStatus(ActionStatus actionStatus) {
        this.actionStatus = actionStatus;
    }

    public ActionStatus getActionStatus() {
        return this.actionStatus;
    }
}
