/*
 * Checks how cost reports from the Reporter service become kingscript_monitor bills. Each report
 * is a map from account to cost type to script path to CostData. The first engine_eval report for
 * a script creates its bill; a later one adds an entry_exec_record row and raises all_count. Costs
 * of another type, for an unknown path, or under the shared account leave no bill. A report for
 * another account is stored, and the caller's RequestContext is the same afterwards.
 */
package kd.bos.kingscript.console.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.bos.host.HostServices;
import kd.bos.host.HostSessions;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.kingscript.monitor.cost.CostData;
import kd.sdk.kingscript.monitor.report.Reporter;

/** Run costs reported by the SDK's Reporter go into the scripts' kingscript_monitor bills. */
class KingScriptExecDBReportTest {
	private static final String PATH = "isv/cloud1/app1/costly.ts";
	private String scriptId;
	private RequestContext ctx;

	@BeforeEach
	void setUp() {
		HostData.reset();
		HostServices.reset();
		ctx = HostSessions.signIn("10", "alice");
		HostServices.addAccount(ctx.getAccountId(), ctx.getTenantId(), "main");
		HostData.addCloud("c1", "cloud1", "Cloud one");
		HostData.addApp("a1", "app1", "App one", "c1");
		scriptId = HostData.addScript("a1", PATH, "export class Costly { }").getPkValue().toString();
	}

	private static void report(String accountId, String type, String path, CostData cost) {
		Reporter reporter = (Reporter) ServiceFactory.getService(Reporter.class.getName());
		// Wraps one cost in the nested account, type and path map that reportDetail takes.
		reporter.reportDetail(Map.of(accountId, Map.of(type, Map.of(path, cost))));
	}

	private List<DynamicObject> bills() {
		return List.of(BusinessDataServiceHelper.load("kingscript_monitor", "all_count,entry_exec_record",
				new QFilter("script_basedata", "=", scriptId).toArray()));
	}

	private String rows() {
		// Each row renders as count/time/exception, with time rounded to one decimal.
		return bills().get(0).getDynamicObjectCollection("entry_exec_record").stream()
				.map(r -> r.getInt("exec_count") + "/" + r.getBigDecimal("exec_time").setScale(1, RoundingMode.HALF_UP)
						+ "/" + r.getBoolean("exec_is_exception"))
				.collect(Collectors.joining(","));
	}

	@Test
	void evalCostsCreateThenExtendTheScriptsBill() {
		// CostData(3, 1500, 900, null) gives 3 runs and exec_time 1.5, so 1500 is stored divided
		// by 1000; the null fourth argument gives exec_is_exception false.
		report(ctx.getAccountId(), "engine_eval", PATH, new CostData(3, 1500, 900, null));
		assertEquals(1, bills().size());
		assertEquals(3L, bills().get(0).getLong("all_count"));
		assertEquals("3/1.5/false", rows());

		// A message in the fourth argument adds a row flagged true; all_count becomes 3 + 2 = 5,
		// and 300 is stored as exec_max_time 0.3.
		report(ctx.getAccountId(), "engine_eval", PATH, new CostData(2, 400, 300, "TypeError: x"));
		assertEquals(1, bills().size());
		assertEquals(5L, bills().get(0).getLong("all_count"));
		assertEquals("3/1.5/false,2/0.4/true", rows());
		assertEquals(0, new BigDecimal("0.3").compareTo(bills().get(0).getDynamicObjectCollection("entry_exec_record").get(1)
				.getBigDecimal("exec_max_time").setScale(1, RoundingMode.HALF_UP)));
	}

	@Test
	void otherTypesUnknownScriptsAndSharedAccountAreSkipped() {
		HostServices.addAccount("ACCOUNT_SHARED", ctx.getTenantId(), "shared");
		report(ctx.getAccountId(), "engine_compile", PATH, new CostData(1, 10, 10, null));
		report(ctx.getAccountId(), "engine_eval", "isv/cloud1/app1/unknown.ts", new CostData(1, 10, 10, null));
		// Each of these three is skipped for its own reason: compile type, unknown path, shared
		// account.
		report("ACCOUNT_SHARED", "engine_eval", PATH, new CostData(1, 10, 10, null));
		assertEquals(0, bills().size());
	}

	@Test
	void otherAccountIsRecordedInsideItsContext() {
		// Account 2002 has its own tenant, yet its cost lands on the same script's bill, and
		// RequestContext.get() is still ctx afterwards.
		HostServices.addAccount("2002", "tenant2", "second");
		report("2002", "engine_eval", PATH, new CostData(4, 100, 50, null));
		assertEquals(4L, bills().get(0).getLong("all_count"));
		assertSame(ctx, RequestContext.get());
	}
}
