/*
 * Static helpers that assemble two play_billing message types through their builders.
 * buildPurchaseRequest nests a result message carrying a BillingResult's response code and debug
 * message plus a separate caller code, then adds an event type. buildCodeRequest wraps a single
 * code. Each returns the finished message from its builder's zzc call.
 */
package billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzfe;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfh;
import com.google.android.gms.internal.play_billing.zzfj;

public abstract class BillingRequestFactory {

	@NonNull
	public static zzfb buildPurchaseRequest(int responseCode, int eventType, @NonNull BillingResult resultSignature) {
		zzfa eventBuilder = zzfb.zzv();
		zzfh resultBuilder = zzfj.zzv();
		// The BillingResult's own code and message go in beside the caller's responseCode, so the
		// message holds both codes.
		resultBuilder.zzj(resultSignature.getResponseCode());
		resultBuilder.zzi(resultSignature.getDebugMessage());
		resultBuilder.zzk(responseCode);
		// The nested result is attached before the event type is set, and the outer builder is
		// finished last.
		eventBuilder.zzi(resultBuilder);
		eventBuilder.zzk(eventType);
		return eventBuilder.zzc();
	}

	@NonNull
	public static zzff buildCodeRequest(int responseCode) {
		zzfe codeBuilder = zzff.zzv();
		codeBuilder.zzj(responseCode);
		return codeBuilder.zzc();
	}

}
