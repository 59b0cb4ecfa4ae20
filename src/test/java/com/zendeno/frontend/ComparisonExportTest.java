package com.zendeno.frontend;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison2.Comparison;
import com.zendeno.frontend.export.ExportTarget;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * jpcompare (ComparisonExportApplication) compares two heap dumps that this test makes of its own
 * JVM, 100 and then 700 instances of {@link Kept} alive, and exports the "Objects" comparison as
 * CSV (scope given) and as HTML (the heap walker scope an HPROF file preselects). The steps are the program's: its main's instance and argument parsing, then
 * createEventsSession's after its licence check (initEnvironment, the comparison frame), then
 * exportComparisons' loop over the exports; the licence check itself is not called here. Needs a
 * display (the build runs the tests under xvfb-run).
 */
class ComparisonExportTest {

    static final class Kept {
        final long[] payload = new long[2];
    }

    private static final List<Kept> KEPT = new ArrayList<>();

    @TempDir
    Path tmp;

    @Test
    @Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void exportsTheObjectsComparisonOfTwoHeapDumpsAsCsvAndHtml() throws Exception {
        File first = dumpWithKept(100, tmp.resolve("first.hprof"));
        File second = dumpWithKept(700, tmp.resolve("second.hprof"));
        File csv = tmp.resolve("objects.csv").toFile();
        File html = tmp.resolve("objects.html").toFile();

        FrontendApplication previous = FrontendApplication.INSTANCE;
        FrontendApplication.INSTANCE = null;
        try {
            // main: the instance registerComparison adds to, then the arguments
            ComparisonExportApplication app = new ComparisonExportApplication();
            Field instance = ComparisonExportApplication.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, app);
            app.parseArguments(new String[] {first + "," + second,
                    "Objects", "-objects=heapwalker", "-format=csv", csv.getPath(),
                    "Objects", html.getPath()});

            // createEventsSession after its licence check
            FrontendApplication.getInstance().initEnvironment();
            SnapshotComparisonFrame frame = new SnapshotComparisonFrame();
            FrontendApplication.getInstance().addComponent(frame);

            // exportComparisons
            List<File> snapshots = Arrays.asList(first, second);
            for (File snapshot : snapshots) {
                frame.addSnapshot(snapshot);
            }
            ExportApplication.waitForEventThread();
            for (Object export : app.getExports()) {
                ExportRequest feature = (ExportRequest) export;
                Comparison comparison = findComparison(app, feature.getName());
                comparison.getWizard().selectComparison(comparison);
                comparison.refreshPages();
                assertTrue(comparison.acceptSnapshots(snapshots));
                ExportTarget target = feature.createWriter();
                assertNotNull(target);
                ComparisonPanel panel = app.exportComparison(comparison, feature, target);
                assertNotNull(panel, "the comparison ran");
                ExportApplication.waitForEventThread();
                assertTrue(panel.getLoadedView().validateSettings(feature.getOptions(), target.getFormat()));
                ExportApplication.waitForEventThread();
                assertNotNull(panel.getLoadedView().writeOutput(target), "export of " + feature.getOutputFile());
                frame.getSnapshots().closeComparison(panel);
                ExportApplication.waitForEventThread();
            }
        } finally {
            FrontendApplication.INSTANCE = previous;
        }

        // CSV: name, instance count difference, instance count base, size difference, size base
        List<String> lines = Files.readAllLines(csv.toPath());
        assertTrue(lines.get(0).startsWith("\"Name\",\"Instance count difference\",\"Instance count base\""), lines.get(0));
        String keptRow = "\"" + Kept.class.getName() + "\",600,100,";
        assertTrue(lines.stream().anyMatch(line -> line.startsWith(keptRow)), "row " + keptRow + " in " + csv);

        String page = Files.readString(html.toPath());
        String keptCell = "Kept</td><td>";
        int at = page.indexOf(keptCell);
        assertTrue(at > 0, "Kept row in the HTML page");
        assertTrue(page.substring(at, at + 600).contains("+600"), page.substring(at, Math.min(page.length(), at + 600)));
    }

    private static Comparison findComparison(ComparisonExportApplication app, String label) throws Exception {
        Field field = ComparisonExportApplication.class.getDeclaredField("comparisons");
        field.setAccessible(true);
        for (Object comparison : (List<?>) field.get(app)) {
            if (((Comparison) comparison).getLabel().equals(label)) {
                return (Comparison) comparison;
            }
        }
        throw new AssertionError("no comparison " + label);
    }

    private static File dumpWithKept(int count, Path file) throws Exception {
        while (KEPT.size() < count) {
            KEPT.add(new Kept());
        }
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.toString(), true);
        return file.toFile();
    }
}
