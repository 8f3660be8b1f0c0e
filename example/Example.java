/*
 * Runs a full round trip over one ODV file and prints what each step finds. It first starts two
 * local servers and puts their URLs into an in-memory YAML configuration for
 * ExternalResourcesManager. It then reads the ODV file and gathers the stations of all its
 * cruises, writes them as a CF-point NetCDF file, reads that file back and writes it out as ODV
 * again. Each step feeds the next through a file under target/example. The finally block stops
 * both servers whichever step fails.
 */
import csr.standin.CsrCodeListServer;
import edmo.standin.EdmoSoapServer;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;
import fr.lorlerex.seadatanet.odv.input.OdvReader;
import fr.lorlerex.seadatanet.odv.input.model.Cruise;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.output.cfpoint.CFPointWriter;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The README example: sets up the external resources, reads and checks an ODV SeaDataNet file,
 * converts it to a CF-point NetCDF file, checks that file and converts it back to ODV, printing what
 * each step found. Run from the project root after the build (see README.md); the files it writes
 * go to target/example.
 * <p>
 * The CSR code list and the EDMO web service cannot be reached from here, so their loopback
 * stand-ins (from stubs/) are started first and the configuration names them.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The first argument, when given, replaces the bundled profile path; any further arguments
		// are ignored.
		Path odvFile = Paths.get(args.length > 0 ? args[0] : "example/profile_odv.txt");
		// createDirectories does not fail when the directory already exists, so a rerun writes
		// over the earlier outputs.
		Path work = Files.createDirectories(Paths.get("target", "example"));

		CsrCodeListServer csr = new CsrCodeListServer(0, CsrCodeListServer.class.getResource("csrCodeList.xml"));
		EdmoSoapServer edmo = new EdmoSoapServer(0, EdmoSoapServer.class.getResource("organisations.txt"));
		try {
			// 1. External resources: configuration, BODC vocabularies, CSR list, EDMO
			String yaml = "csrListWebServiceUrl: " + csr.getUrl() + "\nedmoWebServiceUrl: " + edmo.getUrl() + "\n";
			// The configuration holds only the two server URLs, and the resources are stored under
			// target/example/resources; the readers below look terms up through this same manager.
			ExternalResourcesManager resources = ExternalResourcesManager.getInstance(
					new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), work.resolve("resources").toString());
			// A single label lookup right after setup shows that the vocabularies answer; if it
			// throws, control goes straight to the finally block.
			System.out.println("1. External resources set up in " + work.resolve("resources") + "; P01 TEMPPR01 is '"
					+ resources.getSdnVocabularyManager().getLabel("TEMPPR01", "P01") + "'");

			// 2. Read and check the ODV file
			OdvReader odv = new OdvReader(odvFile.toString(), Format.ODV_SDN);
			// The stations of every cruise go into one flat list, in the iteration order of the
			// cruise map, so that a single write call receives all of them.
			List<Station> stations = new ArrayList<Station>();
			for (Cruise cruise : odv.getModel().getCruises().values()) {
				stations.addAll(cruise.getStations());
			}
			// Validation errors are only reported here; the conversion still goes on when the file
			// has errors.
			System.out.println("2. ODV file " + odvFile + ": " + (odv.getValidator().hasErrors() ? "errors found" : "no error") + ", "
					+ odv.getModel().getInputType() + ", " + stations.size() + " stations");
			for (Station station : stations) {
				System.out.println("     CDI " + station.getLocalCDIId() + " (EDMO " + station.getEdmoCode() + "): "
						+ station.getNbRecord() + " records");
			}

			// 3. Convert it to CF-point
			Path netcdf = work.resolve("profile.nc");
			// The whole flat list is passed to one write call, so the NetCDF file holds every
			// station of every cruise.
			new CFPointWriter(odv, netcdf.toString(), "Example", "1.0", null).write(stations);
			System.out.println("3. CF-point file written: " + netcdf);

			// 4. Check the CF-point file
			CFReader cf = new CFReader(netcdf.toString());
			// Only the three validator flags are printed; the individual messages go to the log.
			System.out.println("4. CF-point check: errors " + cf.getValidator().hasErrors() + ", warnings "
					+ cf.getValidator().hasWarnings() + ", deprecated terms " + cf.getValidator().hasDeprecated() + "; CDIs "
					+ cf.getInputFileCdiIdList() + " (the messages go to the log)");

			// 5. Convert it back to ODV
			Path back = work.resolve("profile_back_odv.txt");
			// print writes the ODV file and returns the coupling records printed below; cf is
			// closed only after this call, since print works through the open reader.
			List<CouplingRecord> records = cf.print(null, back.toString(), "Example", "1.0", null, Format.ODV_SDN);
			cf.close();
			System.out.println("5. ODV file written back: " + back);
			for (CouplingRecord record : records) {
				System.out.println("     coupling: CDI " + record.getCdi() + ", modus " + record.getModus() + ", " + record.getFormat());
			}
			// Comment lines and the header row are dropped from both files, so differing comments
			// do not count; List.equals compares row by row, so the row order must match as well.
			System.out.println("   data rows identical to the original ones: " + dataRows(odvFile).equals(dataRows(back)));
		} finally {
			csr.stop();
			edmo.stop();
		}
	}

	/** The data rows of an ODV file (after its comment lines and its column header row). */
	private static List<String> dataRows(Path odvFile) throws Exception {
		List<String> rows = new ArrayList<String>();
		// ISO-8859-1 maps every byte to a character, so reading never fails on malformed input and
		// both files are decoded the same way.
		for (String line : Files.readAllLines(odvFile, StandardCharsets.ISO_8859_1)) {
			if (!line.startsWith("//")) {
				rows.add(line);
			}
		}
		// Drops the first non-comment line, which is the column header; a file with no such line
		// makes subList(1, 0) throw IndexOutOfBoundsException.
		return rows.subList(1, rows.size());
	}
}
