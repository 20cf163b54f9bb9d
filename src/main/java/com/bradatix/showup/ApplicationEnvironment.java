package com.bradatix.showup;

import android.app.Application;

public abstract class ApplicationEnvironment
{
	private static ApplicationEnvironment _self;

	public boolean isIMEICheckEnabled()
	{
		return true;
	}
	
	public boolean isFBAppRequestEnabled()
	{
		return false;
	}

	protected abstract String getApiDomain();

	protected abstract int getHttpPort();

	protected abstract int getXmppPort();

	protected abstract String getXmppDomain();
	
	protected abstract String getXmppService();
	
	public abstract String getFacebookJoinedHTML();
	
	public String getHttpApiHost()
	{
		return String.format("https://%s:%d", getApiDomain(), getHttpPort());
	}
	
	public String getHttpApiDomain()
	{
		return getApiDomain();
	}	
	
	public int getHttpXmppPort()
	{
		return getXmppPort();
	}
	
	public String getHttpXmppDomain()
	{
		return getXmppDomain();
	}	
	
	public String getHttpXmppService()
	{
		return getXmppService();
	}		
	
	public static ApplicationEnvironment newInstance(Application context)
	{
		_self = new ZensisOfficeEnvironment();		
		return _self;
	}

	public static ApplicationEnvironment getInstance()
	{
		return _self;
	}

	/**
	 * Each host and port can be overridden through a Java system property; the default applies
	 * when the property is unset, or for a port when it is not a valid integer.
	 */
	public static class ZensisOfficeEnvironment extends ApplicationEnvironment
	{
		@Override
		protected String getApiDomain()
		{
			return System.getProperty("showup.api.host", "api.eventhub.example");
		}

		@Override
		protected String getXmppDomain()
		{
			return System.getProperty("showup.xmpp.host", "xmpp.eventhub.example");
		}
		
		@Override
		protected String getXmppService()
		{
			return "xmpp.eventhub.example";
		}		

		@Override
		protected int getHttpPort()
		{
			return Integer.getInteger("showup.api.port", 443);
		}

		@Override
		protected int getXmppPort()
		{
			return Integer.getInteger("showup.xmpp.port", 5222);
		}

		@Override
		public String getFacebookJoinedHTML() {
			// Ends with an empty eventid parameter for the caller to append to; the timestamp
			// changes on every call.
			return "https://api.eventhub.example/FbOpenGraphShare?androidts="+System.currentTimeMillis()+"&eventid=";
		}
		
	}

}
