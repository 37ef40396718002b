/*
 * Fetches and holds two banner slots, 0 and 1, each with its own observer list. refresh asks the
 * server connection for a banner per slot and queues the slot number. registerBanner then pairs
 * each server banner id with the oldest queued slot, and onImageLoaded or onTextLoaded use that id
 * to fill the slot and notify its observers. Ids therefore land in the right slot only if replies
 * arrive in request order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppContext;

public final class BannerManager {
	
	private int refreshInterval	= 30000;
	private int lastRefreshTime	= 0;

	private final BannerQueue pendingSlots;
	private final Hashtable bannerIds;

	private final Vector observers[]; 
	/**
	 * Starts in the past so the first enabled refresh can fire at once: with interval 30000,
	 * elapsed 1 gives 30001 > 30000.
	 */
	private int lastLoad				= -30000;

	private int width, height;

	private final Banner banners[]	= new Banner[2];

	private boolean enabled		= false;

	private boolean visible 	= false;

	public BannerManager() {
		pendingSlots = new BannerQueue();
		bannerIds = new Hashtable();
		observers = new Vector[2];
		for( int i=0; i<observers.length; i++ ) {
			observers[i] = new Vector();
		}
	}

	public final void setVisible( boolean visible ) {
		this.visible = visible;
		for( int i=0; i<observers.length; i++ ) {
			Vector v = observers[i];
			for( Enumeration e = v.elements(); e.hasMoreElements(); ) {
				((BannerObserver)e.nextElement()).onVisibilityChanged( visible );
			}
		}
	}

	public final void enable( boolean enable ) {
		this.enabled = enable;
	}

	public final void setSize( int width, int height ) {
		this.width	= width;
		this.height	= height;
	}

	public final void addObserver( BannerObserver o, int location ) {
		if( !observers[location].contains( o ) ) {
			observers[location].addElement( o );
		}
	}

	public final void setRefreshInterval( int milliSeconds ) {
		if( milliSeconds > 0 ) {
			refreshInterval	= milliSeconds;
			enabled			= true;
		} else {
			enabled			= false;
		}
	}

	public final synchronized Banner getBanner( int location ) {
		if( location > 1 ) {
			throw new IllegalArgumentException( "Illegal location" );
		}
		return banners[location];
	}

	// time has passed
	//
	public final void checkRefresh() {
		// Brings the next refresh within 15 s. With interval 60000, lastLoad 10000 and now 20000,
		// delta is 50000, so lastLoad becomes -25000 and refresh fires once elapsed passes 35000.
		if( enabled ) {
			int now			= AppCanvas.getElapsed();
			int delta		= lastLoad + refreshInterval - now;
			if( delta > 15000 ) {
				lastLoad = ( now - refreshInterval + 15000 );
			}
		}
	}

	// real refresh
	//
	public final void refresh() {
		if( !enabled ) {
			return;
		}

		int now = AppCanvas.getElapsed();
		// AppCanvas.checkMemory calls this at most once per 15 s, and a request also needs more
		// than refreshInterval since lastLoad.
		if( ( now - lastLoad ) > refreshInterval ) {
			lastLoad = now;

			for( int i = 0; i < 2; i++ ) {
				final int j = i;
				// A slot is skipped when the banner is hidden or has no size. Slot 1 is only
				// requested while empty, but slot 0 is fetched again on every refresh.
				if( !visible || ( j==1 && banners[j]!=null ) || width == 0 || height == 0 ) {
					continue;
				}
				pendingSlots.add( new Integer( j ) );
				boolean lowMemory = false;
				System.gc();
				long freeMem = Runtime.getRuntime().freeMemory();

				// Under 256000 free bytes after a collection, the request carries low-memory flag
				// 1.
				if( freeMem < 256000 ) {
					lowMemory = true;
				}

				final ServerConnection sc = AppContext.getInstance().getServerConnection();
				if( sc != null ) {
					sc.getBanner( width, height, "png", lowMemory?1:0, j );
				}
			}
		}
	}

	/**
	 * A null id discards the oldest queued slot without mapping it; with nothing queued the call
	 * is ignored.
	 */
	public final void registerBanner( String id ) {
		if( !pendingSlots.isEmpty() ) {
			if( id != null ) {
				bannerIds.put( id, pendingSlots.removeFirst() );
			} else {
				pendingSlots.removeFirst();
			}
		}
	}

	public final void onImageLoaded( byte[] bytes, Hashtable data ) {
		String link = (String)data.get( "link" );
		String id = (String)data.get( "banner_id" );
		Object o = bannerIds.get( id );
		// Ids that were never registered, or were already unregistered, are ignored.
		if( o instanceof Integer ) {
			int location = ((Integer)o).intValue();
			final Image image = Image.createImage( bytes, 0, bytes.length );
			synchronized( this ) {
				banners[location] = new Banner( link, image );
			}
			for( Enumeration e = observers[location].elements(); e.hasMoreElements(); ) {
				((BannerObserver) e.nextElement()).onBannerChanged(banners[location]);
			}
		}
	}

	public final void onTextLoaded( Hashtable data ) {
		String link = (String)data.get( "link" );
		String text = (String)data.get( "text" );
		String id = (String)data.get( "banner_id" );
		Object o = bannerIds.get( id );
		if( o instanceof Integer ) {
			int location = ((Integer)o).intValue();
			// Empty text leaves the slot and its observers unchanged.
			if( text.equals( "" ) ) {
				return;
			}
			final Banner b = new Banner( link, text );
			synchronized( this ) {
				banners[location] = b;
			}
			for( Enumeration e = observers[location].elements(); e.hasMoreElements(); ) {
				((BannerObserver) e.nextElement()).onBannerChanged( b );
			}
		}
	}

	public final void unregisterBanner( String id ) {
		bannerIds.remove( id );
	}

	public static void openBannerLink(Banner b) {
		if (b != null && b.getLink() != null)
			AppContext.getInstance().openUrl(ProxySettingsScreen
				.decorateUrl(b.getLink()));
	}
}
