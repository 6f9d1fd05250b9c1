/*
 * Replays a CSV of sensor samples and reference readings through one BloodGlucoseAlgorithm in file
 * order, so the algorithm sees references and samples interleaved exactly as they appear in the
 * file. It then checks whether the final snapshot can seed a fresh instance.
 */
import com.MelviRix.DGMS.algorithm.BloodGlucoseAlgorithm;
import com.MelviRix.DGMS.algorithm.InitAlgorithmData;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Reads a CSV file of sensor samples (time,current,temperature) and reference readings
 * (time,glucose), prints each sample's glucose (-1 means no value), then resumes a new instance from
 * the final snapshot.
 */
public class GlucoseExample {

    public static void main(String[] args) throws Exception {
        BloodGlucoseAlgorithm algorithm = new BloodGlucoseAlgorithm();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            // Splitting on commas with surrounding whitespace absorbed means a blank line yields a
            // single empty field.
            String[] fields = line.trim().split("\\s*,\\s*");
            if (fields[0].isEmpty()) {
                continue;
            }
            // The time must be an ISO local date-time with no zone, and it is placed in the system
            // default zone.
            Date time = Date.from(LocalDateTime.parse(fields[0]).atZone(ZoneId.systemDefault()).toInstant());
            // Any line without exactly two fields is treated as a sample; fields past the third
            // are ignored.
            if (fields.length == 2) {
                algorithm.addReference(time, Double.parseDouble(fields[1]));
            } else {
                Double glucose = algorithm.calcBloodGlucose(Double.parseDouble(fields[1]), time,
                        Double.parseDouble(fields[2]));
                System.out.println(fields[0] + " " + glucose);
            }
        }
        InitAlgorithmData data = algorithm.getInitAlgorithmData();
        // The snapshot is null until warm-up completes, as the test file shows after 59 samples.
        if (data != null) {
            System.out.println("snapshot of " + data.getBlCount() + " samples accepted on resume: "
                    + new BloodGlucoseAlgorithm().initAlgorithm(data));
        }
    }
}
