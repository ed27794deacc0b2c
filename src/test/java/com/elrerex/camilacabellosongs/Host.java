package com.elrerex.camilacabellosongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the start: runs the services that the app starts, delivers
 * local broadcasts and waits for work off the main thread.
 */
final class Host {

	private Host() {
	}

	/**
	 * LocalBroadcastManager's singleton outlives Robolectric's application: start each run afresh.
	 */
	static void reset() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/**
	 * Creates the service and hands it the intents as the system would, then lets an
	 * IntentService's worker finish and delivers what it broadcast.
	 */
	static <T extends Service> T run(Class<T> type, Intent... intents) {
		final ServiceController<T> controller = Robolectric.buildService(type).create();
		for (int i = 0; i < intents.length; i++) {
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		final T service = controller.get();
		if (service instanceof IntentService) {
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		}
		idle();
		return service;
	}

	/**
	 * Runs each service that the app has started, until none is left.
	 */
	static void runStartedServices() throws ClassNotFoundException {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			run(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers what work off the main thread hands back until the condition holds, for ten seconds
	 * at most; says whether it holds.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		return condition.getAsBoolean();
	}

	/**
	 * The local broadcasts of these actions, in the order they arrive.
	 */
	static List<Intent> record(String... actions) {
		final List<Intent> received = new CopyOnWriteArrayList<Intent>();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/**
	 * Serves each path with its content type and body on a free loopback port.
	 */
	static HttpServer serve(String... pathTypeBody) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		for (int i = 0; i < pathTypeBody.length; i += 3) {
			final String type = pathTypeBody[i + 1];
			final byte[] body = pathTypeBody[i + 2].getBytes(StandardCharsets.ISO_8859_1);
			server.createContext(pathTypeBody[i], exchange -> {
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
