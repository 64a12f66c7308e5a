/*
 * Bridges native code to a store billing client through static state and methods. init must run
 * first: it keeps the context, looks up a public runOnGLThread(Runnable) method on the context's
 * class by reflection, builds the result handler, and picks the Amazon or Android client from the
 * platform string that native code supplies. Requests from native code go to that client, with
 * initIAP and purchase sent to the UI thread and the rest run on the caller's thread. The client
 * reports results through IAPHandlerImpl, which posts each one to the GL thread (or the UI thread
 * as a fallback) before calling the matching native callback.
 */
package com.rennoto.plugin.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.rennoto.plugin.Platform;
import com.rennoto.plugin.iap.amazon.AmazonIAPImpl;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import java.lang.reflect.Method;

public class IAP {
	private static final String TAG = "IAP";

	/**
	 * Set once in init and shared with whichever client is built there.
	 */
	protected static IIAPHandler _sHandler;
	/**
	 * Null until init runs; only destroy checks for null, so the other request methods throw
	 * NullPointerException if called before init.
	 */
	protected static IIAP _sClient;

	/**
	 * Stays null when the context's class has no public runOnGLThread(Runnable), and then every
	 * GL-thread dispatch goes to the UI thread instead.
	 */
	protected static Method _reflectRunOnGLThread;

	/**
	 * Used as the reflection target for runOnGLThread, and cast to Activity to reach
	 * runOnUiThread.
	 */
	protected static Context _sContext;
	
	/**
	 * Records which client init chose.
	 */
	protected static Platform _platform;

	private IAP() {}

	public static void init(Context context) {
		Log.d(TAG, "IAP::init (java)");
		_sContext = context;

        Log.d(TAG, "IAP " + getTargetPlatform() + " starting.");

		try {
			// getMethod only finds public methods, including inherited ones, whose single
			// parameter is exactly Runnable.
			_reflectRunOnGLThread = _sContext.getClass().getMethod("runOnGLThread", Runnable.class);
		} catch (Exception e) {
			Log.d(TAG, "Context class has no method: 'runOnGLThread'. All methods will run in main thread.");
		}
		
        _sHandler = new IAPHandlerImpl();

        // Only an exact match with Platform.AMAZON's string picks Amazon; any other value,
        // including an unknown one, gives the Android client.
        if(getTargetPlatform().equals(Platform.AMAZON.toString())) {
        	_platform = Platform.AMAZON;
            _sClient = new AmazonIAPImpl(_sContext, _sHandler);
        } else {
        	_platform = Platform.ANDROID;
            _sClient = new AndroidIAPImpl(_sContext,getApplicationPublicKey(),_sHandler);
        }
   }
  
	/**
	 * If the reflective call throws, for example because runOnGLThread itself threw and was
	 * wrapped in InvocationTargetException, the runnable is handed to the UI thread instead.
	 */
	public static void runOnGLThread(Runnable r) {
		if (_reflectRunOnGLThread != null) {
			try {
				_reflectRunOnGLThread.invoke(_sContext, r);
			} catch (Exception e) {
				runOnMainThread(r);
			}
		} else {
			runOnMainThread(r);
		}
	}

	/**
	 * With no context, the runnable runs at once on the calling thread.
	 */
	public static void runOnMainThread(Runnable r) {
		if (_sContext != null) {
			((Activity) _sContext).runOnUiThread(r);
		} else {
			Log.d(TAG, "Runnable executed in current thread.");
			r.run();
		}
	}

	/**
	 * The client's init runs on the UI thread; the result comes back later through the handler's
	 * onInitialized.
	 */
	public static void initIAP() {
        Log.d(TAG, "initIAP");
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
                _sClient.init();
            }
		});
	}

    public static void destroy() {
        if(_sClient != null) {
            _sClient.destroy();
        }
    }

    /**
     * Product ids come straight from native code; the result arrives through
     * onRequestProductsSuccess or onRequestProductsFailure.
     */
    public static void requestProducts() {
        Log.d(TAG, "requestProducts");
        _sClient.requestProducts(getProducts());
    }

    public static void purchase(final String productId) {
        Log.d(TAG, "purchase("+productId+")");
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
                _sClient.purchase(productId);
            }
		});
    }

    public static void restore() {
        Log.d(TAG, "restore()");
        _sClient.restore();
    }

    /**
     * The first three native methods supply configuration to init and requestProducts; the ones
     * below receive results and are called only from IAPHandlerImpl's runnables.
     */
    private static native String getTargetPlatform();
    private static native String[] getProducts();
    private static native String getApplicationPublicKey();

    private static native void onInitialized(boolean success);

    private static native void onDestroyed();

    private static native void onPurchaseSuccess(Product product);

    private static native void onPurchaseFailure(String productId, String msg);

    private static native void onPurchaseCanceled(String productId);

    private static native void onRestoreProduct(String productId);

    private static native void onRestoreSuccess();

    private static native void onRestoreFailure(String msg);

    /**
     * size is always prods.length, computed by the handler.
     */
    private static native void onRequestProductsSuccess(int size, Product[] prods);

    private static native void onRequestProductsFailure(String msg);


    /**
     * Each method copies its arguments into final parameters captured by a Runnable, so the native
     * callback runs on the GL thread whichever thread the store client called from.
     */
    private static class IAPHandlerImpl implements IIAPHandler {
        @Override
        public void onInitialized(final boolean success) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onInitialized(success);
                }
            });
        }

        @Override
        public void onDestroyed() {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onDestroyed();
                }
            });
        }

        @Override
        public void onPurchaseSuccess(final Product product) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onPurchaseSuccess(product);
                }
            });
        }

        @Override
        public void onPurchaseFailure(final String productId, final String msg) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onPurchaseFailure(productId, msg);
                }
            });
        }

        @Override
        public void onPurchaseCanceled(final String productId) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onPurchaseCanceled(productId);
                }
            });
        }

        @Override
        public void onRestoreProduct(final String productId) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onRestoreProduct(productId);
                }
            });
        }

        @Override
        public void onRestoreSuccess() {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onRestoreSuccess();
                }
            });
        }

        @Override
        public void onRestoreFailure(final String msg) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onRestoreFailure(msg);
                }
            });
        }

        @Override
        public void onRequestProductsSuccess(final Product[] prods) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onRequestProductsSuccess(prods.length, prods);
                }
            });
        }

        @Override
        public void onRequestProductsFailure(final String msg) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onRequestProductsFailure(msg);
                }
            });
        }
    }

}
