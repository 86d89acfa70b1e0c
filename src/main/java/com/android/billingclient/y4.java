/*
 * Sends billing log events. Each entry point pairs an event with client info, assembles both
 * through an r8 builder and hands the result to the a5 client made from the application context.
 * Field c holds the current client info. The q2 overloads first run a(q2), which may replace c
 * under the object's lock and may return a per-call variant. They then optionally write the
 * consent flag into the event before delegating to the y3 overloads. Every method except the
 * constructor and a(q2) catches Throwable and reports it through n2.a, so a failure while building
 * or sending never reaches the caller.
 */
package com.android.billingclient;

import android.content.Context;

import com.android.billingclient.api.BillingResult;

public final class y4 implements o2 {

    /**
     * Receives every built message; it is created once in the constructor and is final.
     */
    public final a5 b;
    /**
     * Volatile because a(q2) replaces it inside a synchronized block while the other methods read
     * it without locking.
     */
    public volatile y3 c;

    public y4(Context appContext, y3 baseClientInfo) {
        a5 client = new a5(appContext);
        this.b = client;
        this.c = baseClientInfo;
    }

    @Override
    public final void a(i1 event, q2 clientInfoOverrides) {
        try {
            // Client info is resolved first, so the shared c may be updated even when the event
            // turns out to be null and nothing is logged.
            y3 finalClientInfo = a(clientInfoOverrides);
            Boolean consentGiven = clientInfoOverrides.c;
            // Consent is written only when the override supplies it; with a null event this step
            // is skipped and the y3 overload returns without logging.
            if (consentGiven != null && event != null) {
                // The consent value is set through builders from event.g() and event.i().g(), and
                // the local event is reassigned to the rebuilt result.
                h1 eventBuilder = (h1) event.g();
                p7 consentBuilder = (p7) event.i().g();
                consentBuilder.b();
                u7.a((u7) consentBuilder.b, consentGiven.booleanValue());
                eventBuilder.b();
                i1.a((i1) eventBuilder.b, (u7) consentBuilder.a());
                event = (i1) eventBuilder.a();
            }
            a(event, finalClientInfo);
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    @Override
    public final void a(i1 event) {
        try {
            // Uses the current c as it is; none of the q2 overrides apply on this path.
            a(event, this.c);
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    public final void a(i1 event, y3 clientInfo) {
        // The consent paths forward a null event unchanged, and it ends here with nothing logged.
        if (event == null) {
            return;
        }
        try {
            // The client info is set first, then the event, each after a call to b().
            h5 wrapperBuilder = r8.i();
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, clientInfo);
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, event);
            r8 message = (r8) wrapperBuilder.a();
            this.b.a(message);
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    @Override
    public final void a(m1 otherEvent, q2 clientInfoOverrides) {
        try {
            y3 finalClientInfo = a(clientInfoOverrides);
            Boolean consentGiven = clientInfoOverrides.c;
            if (consentGiven != null && otherEvent != null) {
                l1 otherEventBuilder = (l1) otherEvent.g();
                p7 consentBuilder = (p7) otherEvent.i().g();
                consentBuilder.b();
                u7.a((u7) consentBuilder.b, consentGiven.booleanValue());
                otherEventBuilder.b();
                m1.a((m1) otherEventBuilder.b, (u7) consentBuilder.a());
                otherEvent = (m1) otherEventBuilder.a();
            }
            a(otherEvent, finalClientInfo);
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    public final void a(m1 otherEvent, y3 clientInfo) {
        if (otherEvent == null) {
            return;
        }
        try {
            h5 wrapperBuilder = r8.i();
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, clientInfo);
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, otherEvent);
            this.b.a((r8) wrapperBuilder.a());
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    /**
     * This overload and the three after it always pair their argument with the current c, with no
     * overrides and no null check of their own.
     */
    public final void a(w9 wrappedEvent) {
        try {
            h5 wrapperBuilder = r8.i();
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, this.c);
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, wrappedEvent);
            this.b.a((r8) wrapperBuilder.a());
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    public final void a(y9 unbindDetails) {
        try {
            h5 wrapperBuilder = r8.i();
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, this.c);
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, unbindDetails);
            this.b.a((r8) wrapperBuilder.a());
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    public final void a(s9 eventWrapper) {
        try {
            a5 client = this.b;
            h5 wrapperBuilder = r8.i();
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, this.c);
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, eventWrapper);
            client.a((r8) wrapperBuilder.a());
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    public final void a(z2 emptyEvent) {
        try {
            h5 wrapperBuilder = r8.i();
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, this.c);
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, emptyEvent);
            r8 message = (r8) wrapperBuilder.a();
            this.b.a(message);
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    /**
     * Logs a received result update with type RECEIVE and action
     * IN_APP_BILLING_RESULT_UPDATE_ACTION; the response code and debug message are attached only
     * when billingResult is non-null.
     */
    public final void a(BillingResult billingResult, long maxRssKb) {
        try {
            h5 logRequestBuilder = i3.i();
            logRequestBuilder.b();
            i3.a((i3) logRequestBuilder.b, h3.RECEIVE);
            d3 action = d3.IN_APP_BILLING_RESULT_UPDATE_ACTION;
            logRequestBuilder.b();
            i3.a((i3) logRequestBuilder.b, action);
            if (billingResult != null) {
                h5 resultBuilder = x2.i();
                int responseCode = billingResult.getResponseCode();
                resultBuilder.b();
                x2.a((x2) resultBuilder.b, responseCode);
                String debugMessage = billingResult.getDebugMessage();
                resultBuilder.b();
                x2.a((x2) resultBuilder.b, debugMessage);
                logRequestBuilder.b();
                i3.a((i3) logRequestBuilder.b, (x2) resultBuilder.a());
            }
            y3 clientInfoToUse = this.c;
            h5 wrapperBuilder = r8.i();
            // A maxRssKb of 0 leaves the info as it is. Any other value, for example 51200, is
            // written through the same y3.b setter that a(q2) uses for the duration override. The
            // built result is held only in clientInfoToUse, and this.c is not reassigned.
            if (!(maxRssKb == 0)) {
                x3 infoBuilder = (x3) clientInfoToUse.g();
                infoBuilder.b();
                y3.b((y3) infoBuilder.b, maxRssKb);
                clientInfoToUse = (y3) infoBuilder.a();
            }
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, clientInfoToUse);
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, (i3) logRequestBuilder.a());
            r8 message = (r8) wrapperBuilder.a();
            this.b.a(message);
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    /**
     * Builds a REGISTER request carrying the registration and attaches it after the wrapper
     * already holds the current c.
     */
    @Override
    public final void a(f9 registration) {
        try {
            h5 wrapperBuilder = r8.i();
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, this.c);
            h5 logRequestBuilder = i3.i();
            logRequestBuilder.b();
            i3.a((i3) logRequestBuilder.b);
            h3 logRequestType = h3.REGISTER;
            logRequestBuilder.b();
            i3.a((i3) logRequestBuilder.b, logRequestType);
            logRequestBuilder.b();
            i3.a((i3) logRequestBuilder.b, registration);
            wrapperBuilder.b();
            r8.a((r8) wrapperBuilder.b, (i3) logRequestBuilder.a());
            r8 message = (r8) wrapperBuilder.a();
            this.b.a(message);
        } catch (Throwable throwable) {
            n2.a("BillingLogger", "Unable to log.", throwable);
        }
    }

    // Changed overrides are stored in the shared client info; the duration override applies to the returned copy only.
    public final y3 a(q2 clientInfoOverrides) {
        y3 clientInfo;
        // The lock makes the read, change and store of c one step, so two callers with different
        // overrides cannot start from the same old value and lose an update.
        synchronized (this) {
            clientInfo = this.c;
            x3 infoBuilder = null;
            Integer appVersionOverride = clientInfoOverrides.a;
            h5 partialBuilder;
            if (appVersionOverride != null) {
                int newAppVersion = appVersionOverride.intValue();
                // The app version is applied only when it is positive and differs from j(); for
                // example 0, -3 or the current value leave infoBuilder null.
                if (!(newAppVersion <= 0 || newAppVersion == clientInfo.j())) {
                    partialBuilder = (x3) clientInfo.g();
                    partialBuilder.b();
                    y3.a((y3) partialBuilder.b, newAppVersion);
                    infoBuilder = (x3) partialBuilder;
                }
            }
            Boolean visibleOverride = clientInfoOverrides.d;
            if (visibleOverride != null) {
                boolean newVisible = visibleOverride.booleanValue();
                // Visibility is written when m() is false or the new value differs from k(). For
                // example, a stored false with m() true and an override of false is skipped.
                if (!clientInfo.m() || newVisible != clientInfo.k()) {
                    // A single builder is created lazily, so every changed field accumulates in
                    // the same one.
                    if (infoBuilder == null) {
                        partialBuilder = (x3) clientInfo.g();
                        infoBuilder = (x3) partialBuilder;
                    }
                    infoBuilder.b();
                    y3.a((y3) infoBuilder.b, newVisible);
                }
            }
            w3 callerOverride = clientInfoOverrides.e;
            // The caller override is compared by reference with i(), and only when l() is true.
            if (callerOverride != null && (!clientInfo.l() || callerOverride != clientInfo.i())) {
                if (infoBuilder == null) {
                    h5 partialBuilder2 = (x3) clientInfo.g();
                    infoBuilder = (x3) partialBuilder2;
                }
                infoBuilder.b();
                y3.a((y3) infoBuilder.b, callerOverride);
            }
            // c is replaced only if some field changed; otherwise the same instance is returned
            // and the volatile is not written.
            if (infoBuilder != null) {
                clientInfo = (y3) infoBuilder.a();
                this.c = clientInfo;
            }
        }
        Long durationOverride = clientInfoOverrides.b;
        // Runs outside the lock and never assigns c. A non-zero duration such as 1500 is set on a
        // builder from clientInfo.g(), and that built value is returned. Null or 0 returns
        // clientInfo as it is.
        if (durationOverride != null && durationOverride.longValue() != 0) {
            x3 infoBuilder = (x3) clientInfo.g();
            long durationValue = durationOverride.longValue();
            infoBuilder.b();
            y3.b((y3) infoBuilder.b, durationValue);
            return (y3) infoBuilder.a();
        }
        return clientInfo;
    }
}
