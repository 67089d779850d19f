/*
 * Stand-in for the app store's billing service, which cannot be had here. It answers unpaid: a
 * purchase it is asked for never goes through, and nothing is owned. Only a test's own call to
 * markOwned may make a product owned.
 */
package billingstore;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingStore {

  /** Told what the store answers. */
  public interface Listener {

    /** @param purchased whether the product is now owned */
    void onPurchaseResult(String productId, boolean purchased);
  }

  private static final BillingStore INSTANCE = new BillingStore();

  public static BillingStore getInstance() {
    return INSTANCE;
  }

  private final Set<String> owned = new LinkedHashSet<>();
  private final List<Listener> listeners = new ArrayList<>();

  public synchronized void addListener(Listener listener) {
    listeners.add(listener);
  }

  public synchronized void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public synchronized Set<String> getOwnedProducts() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(owned));
  }

  /** Asks the store to sell the product: it answers that the purchase did not go through. */
  public void launchPurchaseFlow(Activity activity, String productId) {
    notifyListeners(productId, false);
  }

  /** For tests only: the product becomes owned, as after a purchase. */
  public void markOwned(String productId) {
    synchronized (this) {
      owned.add(productId);
    }
    notifyListeners(productId, true);
  }

  private void notifyListeners(String productId, boolean purchased) {
    List<Listener> copy;
    synchronized (this) {
      copy = new ArrayList<>(listeners);
    }
    for (Listener listener : copy) {
      listener.onPurchaseResult(productId, purchased);
    }
  }
}
