/*
 * Base for the api2 singletons that gives every subclass the same shared HTTP client and task
 * runner, each fetched once when the class loads.
 */
package com.wellano.operations.api2;

import com.pelmelin.support.executor.ExecutorProvider;
import com.pelmelin.support.executor.TaskRunner;
import com.pelmelin.support.http.HttpClient;
import com.pelmelin.support.http.HttpManager;

public class BaseApi {
    protected static final HttpClient httpClient = HttpManager.getHttpClient();
    protected static final TaskRunner executor = ExecutorProvider.getRunner();
}
