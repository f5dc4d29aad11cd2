/*
 * Reports a tool's usage through all three jobs of the library.
 * Arguments: a tool name, then one or more mode and version pairs.
 */

import com.ericsson.usage.Report;
import com.ericsson.usage.Tool;
import com.ericsson.usage.Usage;
import com.ericsson.usage.UsageInsight;
import com.ericsson.usage.shared.Parameters;

import java.util.ArrayList;
import java.util.List;

public class UsageExample {

    public static void main(String[] args) throws InterruptedException {
        Tool tool = new Tool(args[0]);
        List<Report> reports = new ArrayList<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            reports.add(new Report(args[i], args[i + 1]));
        }
        Usage.report(tool, reports);
        Usage.report(tool, reports, true);
        Parameters parameters = new Parameters(null, System.getProperty("os.name"),
                System.getProperty("java.version"), System.getProperty("user.name"), tool.getName(),
                null, "", null, true);
        UsageInsight.report(parameters, reports);

        // The uploads run on daemon threads: wait for them before main returns.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("Core-Usage".equals(thread.getName())) {
                thread.join();
            }
        }
    }
}
