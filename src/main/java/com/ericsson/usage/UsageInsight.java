/*
 * Posts usage records as JSON to a fixed list of dispatcher servers from a daemon thread. The
 * entry point hands the caller's parameters and reports to createObjectToPost, which builds one
 * Parameters object per report sharing a single timestamp and a single hash, and passes each to
 * sendUsage. sendUsage serializes it and tries the servers in list order, stopping at the first
 * that answers with status 200; if every server fails, the record is dropped silently.
 */
package com.ericsson.usage;

import com.ericsson.usage.shared.ParameterList;
import com.ericsson.usage.shared.Parameters;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/*
 * The class is responsible for posting usage data as JSON to the dispatcher servers,
 * trying each server in turn until one accepts it.
 */
public class UsageInsight {
        private static final String INSIGHT_ADDRESS = "https://doc-dispatcher.example/dispatcher/doc/create";
	private static final String FRONTEND_ADDRESS = "http://usage-frontend.example/dispatcher/doc/create";
	private static final String LTNG_BACKEND_ADDRESS = "http://usage-backend.example/dispatcher/doc/create";
	
	/**
	 * The array order is the failover order used by sendUsage.
	 */
	private static final String[] SERVER_LIST = {INSIGHT_ADDRESS, FRONTEND_ADDRESS, LTNG_BACKEND_ADDRESS};
	private static final int HTTP_TIMEOUT = 10000; // ms
	
	public static void report(final Parameters parameters, final List<Report> reports) {
		final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
            	createObjectToPost(parameters, reports);
            }

        }, "Core-Usage");
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
	}
    
    public static void createObjectToPost (Parameters parameters, List<Report> reports) {
    	Date date = new Date();
        // Joins the Date text, the user and a random int so that the hash differs between calls;
        // every report of one call gets the same hash and timestamp, letting them be grouped.
        String id = date + parameters.getUser() + new Random().nextInt();
        int hash = id.hashCode();
        
        for(Report report : reports) {
            String flag = "";
            // Only the first flag is sent; an empty flag list yields an empty string.
            if(!parameters.getFlag().isEmpty()) {
            	flag = parameters.getFlag().get(0);
            }
        	Parameters objectToPost = new Parameters(Long.toString(date.getTime()),
        										     parameters.getOs(),
        										     parameters.getJavaversion(),
        										     parameters.getUser(),
        										     parameters.getToolname(),
        										     report.getVersion(),
        										     flag,
        										     report.getMode(),
        										     true);
        	objectToPost.setHash(hash);
        	sendUsage(objectToPost);
        }
    }
        
    public static void sendUsage(Parameters parameters) {
    	ParameterList parameterList = new ParameterList(parameters);
    	Gson gson = new Gson();
    	// convert object to json
    	String json = gson.toJson(parameterList);

        for (String address : SERVER_LIST) {
            try {
                // An IOException, including the one raised for a non-200 status, moves on to the
                // next server; other exceptions leave the loop and end the thread.
                sendToServer(address, json);
                break;
            } catch (IOException e) {
                // try the next server
            }
        }
    }
    
    public static void sendToServer(final String postUrl, final String postParams) throws IOException {
        // Only the connect timeout is configured here.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(HTTP_TIMEOUT).build();
        // A fresh client is built for every post and closed in the finally block, even when
        // execute throws.
        CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
        HttpPost httpPost = new HttpPost(postUrl);
        StringEntity postingString = new StringEntity(postParams, "UTF-8");
        httpPost.setEntity(postingString);
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setHeader("Accept", "application/json");
        HttpResponse response;
        try {
            response = httpClient.execute(httpPost);
        } finally {
            httpClient.close();
        }
        httpPost.releaseConnection();
        // Any status other than 200, including other 2xx codes, counts as a failure so the caller
        // tries the next server.
        if (response != null && response.getStatusLine().getStatusCode() != 200) {
            throw new IOException();
        }
    }
}
