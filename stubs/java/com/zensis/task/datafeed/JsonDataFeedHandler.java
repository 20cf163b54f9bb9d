// Replacement for com.zensis.task.datafeed.JsonDataFeedHandler: only the members this app calls.
package com.zensis.task.datafeed;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

/** A DataFeedHandler whose reply is JSON, read into getTargetClass() with Gson. */
public abstract class JsonDataFeedHandler<T> extends DataFeedHandler<T> {

	@Override
	@SuppressWarnings("unchecked")
	protected T doDeserializeObject(Class targetClass, InputStream input) throws Exception {
		return (T) new Gson().fromJson(new InputStreamReader(input, "UTF-8"), targetClass);
	}
}
