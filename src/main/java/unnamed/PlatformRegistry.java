/*
 * Routes features and purchases across the registered platforms. addMapping ties a feature name to
 * SKUs, and subscribe reports the feature's Priority by asking each platform that owns those SKUs
 * for its stored state. purchase picks candidates by id, by SKU or by taking the first registered
 * platform, then hands the listener the first flow any of them returns. Platforms are kept in
 * registration order, which decides both the default platform and the order of lookups.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlatformRegistry implements Notifier {
	protected final Map<String, List<String>> skuMappings;
	protected final Set<Platform> platforms;

	public PlatformRegistry() {
		skuMappings = new LinkedHashMap<>();

		platforms = new LinkedHashSet<>();
	}

	private Platform findPlatform(long platformId) {
		// Id 0 is PurchaseRequest's default, so it never matches a platform.
		if (platformId != 0) {
			for (Platform platform : platforms) {
				if (platform.getId() == platformId) {
					return platform;
				}
			}
		}

		return null;
	}

	/**
	 * Starts at HIGH and stays there when the feature has no SKUs or no platform owns them. Any
	 * 267055 returns MEDIUM at once; a 428864 sets LOW, and any other answer lowers a non-LOW
	 * priority to LOWEST. Example: answers 471388 then 428864 give LOWEST, then LOW. The reverse
	 * order also ends at LOW, because LOWEST never overwrites LOW.
	 */
	private Priority resolveStatus(String feature) {
		Priority priority = Priority.HIGH;
		List<String> skuList = skuMappings.get(feature);
		if (CollectionUtils.isEmpty(skuList)) {
			return priority;
		}
		List<Platform> platforms;
		for (String sku : skuList) {
			platforms = platformsFor(sku);
			if (CollectionUtils.isEmpty(platforms)) {
				continue;
			}

			for (Platform platform : platforms) {
				int status = platform.lookupState(sku);

				if (267055 == status) {
					return Priority.MEDIUM;
				}

				if (428864 == status) {
					priority = Priority.LOW;
					continue;
				}

				if (!priority.equals(Priority.LOW)) {
					priority = Priority.LOWEST;
				}
			}
		}

		return priority;
	}

	private List<Platform> platformsFor(String sku) {
		List<Platform> candidates = new ArrayList<>();
		for (Platform platform : platforms) {
			if (platform.owns(sku)) {
				candidates.add(platform);
			}
		}

		return candidates;
	}

	/**
	 * BillingPlatform.restore waits for its setup callback, so this loop can block the caller once
	 * per such platform.
	 */
	public void restoreAll() {
		for (Platform platform : platforms) {
			platform.restore();
		}
	}

	public void purchase(final PurchaseRequest request) {
		Preconditions.requireNonNull(request);
		Preconditions.requireNonNull(request.getListener());

		List<Platform> candidates;
		// Candidates are chosen by explicit id first, then by SKU, then the first registered
		// platform; an unknown id or an unowned SKU fails the precondition instead of falling
		// back.
		if (request.getId() != 0) {
			Platform platform = findPlatform(request.getId());
			Preconditions.requireNonNull(platform, String.format("Platform by id %s is not registered", request.getId()));
			candidates = Collections.singletonList(platform);
		} else if (!StringUtils.isBlank(request.getSku())) {
			candidates = platformsFor(request.getSku());
			Preconditions.requireTrue(!CollectionUtils.isEmpty(candidates), "For concrete item - platforms is not found");
		} else {
			Platform platform = CollectionUtils.first(platforms);
			Preconditions.requireNonNull(platform, "Platforms is not registered");
			candidates = Collections.singletonList(platform);
		}

		// Shared flag and lock for every callback. The loop check only stops further queries when
		// an earlier platform delivered its flow synchronously, so with asynchronous setup several
		// platforms can be queried.
		final Boolean[] purchased = {false};

		for (Platform platform : candidates) {
			if (purchased[0]) {
				break;
			}
			platform.queryPurchases(new Platform.PlatformCallback() {
				@Override
				public void onFlow(PurchaseFlow flow) {
					// Only the first platform that answers gets the request; later flows are released.
					synchronized (purchased) {
						if (purchased[0]) {
							flow.dispose();
						} else {
							purchased[0] = true;
							request.getListener().onResult(flow);
						}
					}
				}
			});
		}
	}

	@Override
	public void subscribe(String feature, Listener listener) {
		Preconditions.requireNonNull(feature);
		Preconditions.requireNonNull(listener);
		// The status is computed once and delivered right away; the listener is not stored, so
		// later changes are never pushed to it.
		listener.onEvent(resolveStatus(feature));
	}

	public void addMapping(String feature, String sku) {
		Preconditions.requireNonNull(feature);
		Preconditions.requireNonNull(sku);
		// Each feature keeps a list, so adding the same SKU twice makes resolveStatus ask its
		// platforms twice.
		List<String> skuList = skuMappings.get(feature);
		if (skuList == null) {
			skuList = new ArrayList<>();
			skuMappings.put(feature, skuList);
		}

		skuList.add(sku);
	}

	/**
	 * Feed search by a phrase (the add-feed screen) is always on.
	 */
	public boolean isCloudSearchEnabled() {
		return true;
	}

	public boolean register(Platform platform, boolean restoreOnAdd) {
		Preconditions.requireNonNull(platform);
		if (restoreOnAdd) {
			// restore runs before add, even when the platform is already registered and add
			// returns false.
			platform.restore();
		}
		return platforms.add(platform);
	}

	public interface ResultListener {
		void onResult(PurchaseFlow flow);
	}

	public static final class PurchaseRequest {
		private long id;
		private String sku;
		private ResultListener listener;

		public PurchaseRequest() {
			this.id = 0;
			this.sku = null;
			this.listener = null;
		}

		public long getId() {
			return id;
		}

		public PurchaseRequest setListener(ResultListener listener) {
			this.listener = listener;
			return this;
		}

		public ResultListener getListener() {
			return listener;
		}

		public String getSku() {
			return sku;
		}
	}
}
