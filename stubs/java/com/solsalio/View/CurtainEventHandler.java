// Stand-in for the app-exchange ad SDK's curtain events.
package com.solsalio.View;

public interface CurtainEventHandler {
	void onShown(CurtainLayout curtain);

	void onHidden(CurtainLayout curtain);
}
