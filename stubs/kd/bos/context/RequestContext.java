// Stand-in for the host platform's kd.bos.context.RequestContext: the current user, tenant, partner and trace id, read from the scenario settings.
package kd.bos.context;

import java.util.UUID;

import kd.bos.host.Store;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    public long getCurrUserId() {
        Object user = Store.setting("currentUserId");
        return user == null ? 1L : Long.parseLong(String.valueOf(user));
    }

    public String getTenantId() {
        Object tenant = Store.setting("tenantId");
        return tenant == null ? "pmm" : String.valueOf(tenant);
    }

    /** The business partner of the current user, or null for a user of the buying company. */
    public Long getBizPartnerId() {
        Object partner = Store.setting("bizPartnerId");
        return partner == null ? null : Long.valueOf(String.valueOf(partner));
    }

    public String getTraceId() {
        return traceId;
    }
}
