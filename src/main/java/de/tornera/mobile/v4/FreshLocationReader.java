/*
 * Asks each enabled provider, GPS and network, for one current fix. It keeps the most accurate fix
 * that passes LocationFreshness.usable and hands it, or null, to the callback at most once. The
 * request finishes early on a fix within 50 m, when every provider has answered, or after 15
 * seconds. Provider callbacks and the timeout run on the main thread, and cancel() suppresses the
 * callback.
 */
package de.tornera.mobile.v4;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;

import java.util.ArrayList;

/** Collects brief best-effort location updates without substituting a last known fix. */
public final class FreshLocationReader {
  private FreshLocationReader() {}

  public interface Callback {
    void ready(Location location);
  }

  public static final class Request {
    private final ArrayList<CancellationSignal> signals = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    /**
     * best is the most accurate accepted fix so far.
     */
    private Location best;
    /**
     * Set by finish() or cancel(). Afterwards, late provider answers and the timeout are ignored.
     */
    private boolean finished;
    /**
     * Number of providers that have not answered yet.
     */
    private int remaining;
    private Runnable timeout;

    private Request(Callback callback) { this.callback = callback; }
    public boolean isFinished() { return finished; }
    public void cancel() {
      if (finished) return;
      finished = true;
      cleanup();
    }

    private void cleanup() {
      if (timeout != null) handler.removeCallbacks(timeout);
      for (CancellationSignal signal : signals) signal.cancel();
    }

    private void accept(Location candidate) {
      if (finished) return;
      // Every answer counts down, even a null or rejected one, so remaining can reach zero.
      remaining--;
      // Accuracy must be present, finite and non-negative. Because the comparison is strict, an
      // equally accurate later fix does not replace the earlier one.
      if (candidate != null && candidate.hasAccuracy() && Float.isFinite(candidate.getAccuracy())
          && candidate.getAccuracy() >= 0f
          && LocationFreshness.usable(
              candidate.getLatitude(), candidate.getLongitude(),
              SystemClock.elapsedRealtimeNanos(), candidate.getElapsedRealtimeNanos())
          && (best == null || candidate.getAccuracy() < best.getAccuracy())) {
        best = candidate;
      }
      // A GPS fix at 30 m finishes at once. One at 80 m waits for the network provider or the
      // timeout.
      if ((best != null && best.getAccuracy() <= 50f) || remaining == 0) finish();
    }

    private void finish() {
      if (finished) return;
      finished = true;
      cleanup();
      // Freshness is checked again because best may have aged while the request waited for other
      // providers.
      if (best != null && !LocationFreshness.usable(best.getLatitude(), best.getLongitude(),
          SystemClock.elapsedRealtimeNanos(), best.getElapsedRealtimeNanos())) best = null;
      callback.ready(best);
    }
  }

  /** Starts current-location requests immediately; callers should cancel on destroy. */
  public static Request read(Context context, Callback callback) {
    Request request = new Request(callback);
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Without a location service, the callback runs with null before read returns.
    if (manager == null) { request.finish(); return request; }

    ArrayList<String> providers = new ArrayList<>();
    for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      try {
        // A provider whose status check throws is treated as disabled.
        if (manager.isProviderEnabled(provider)) providers.add(provider);
      } catch (Exception ignored) {
      }
    }
    // Set before any request starts so that accept() can count down.
    request.remaining = providers.size();
    if (request.remaining == 0) { request.finish(); return request; }

    // The timeout is kept so cleanup() can remove it.
    request.timeout = request::finish;
    request.handler.postDelayed(request.timeout, 15_000L);
    for (String provider : providers) {
      // Stops issuing requests once the request has already finished during the loop.
      if (request.finished) break;
      CancellationSignal signal = new CancellationSignal();
      request.signals.add(signal);
      try {
        LocationManagerCompat.getCurrentLocation(
            manager, provider, signal, ContextCompat.getMainExecutor(context),
            request::accept);
      } catch (Exception ignored) {
        // A request that fails to start counts as an answer with no fix, so the countdown still
        // completes.
        request.accept(null);
      }
    }
    return request;
  }
}
