/*
 * Stand-in for the app's server, which can't be had. It answers the app's requests to
 * http://server.example/projects/angelsSK/ from the data in stubs/server/data.xml, serves the
 * files of stubs/server/media/ and stores uploaded log files.
 *
 * The app reaches it through the JVM's proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=getPort()): the requests keep their absolute URLs and the contexts below match
 * on the URI path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The constructor loads the whole data file before the first request, and the answer methods only
 * read operators and hospitals afterwards, so the request threads share those collections without
 * locking; verbose is the only field changed after start, which is why it is volatile.
 */
public class AngelsServer {

	/**
	 * HttpServer picks the context with the longest matching path prefix, so REQUEST_PATH and
	 * UPLOAD_PATH win over the "/" context, which takes every other path, MEDIA_PATH included.
	 */
	public static final String REQUEST_PATH = "/projects/angelsSK/request_handler_complete1.php";
	public static final String UPLOAD_PATH = "/projects/angelsSK/upload_handler.php";
	/**
	 * The trailing slash matters: answerFile strips exactly this prefix, so
	 * "/projects/angelsSK/media/a.png" gives the file name "a.png".
	 */
	public static final String MEDIA_PATH = "/projects/angelsSK/media/";
	// content URIs in the answers are absolute, on the app's own server name
	public static final String MEDIA_URI = "http://server.example" + MEDIA_PATH;

	private final HttpServer server;
	private final ExecutorService executor;
	/**
	 * Derived in the constructor from the folder of the data file, so it cannot be set apart from
	 * it.
	 */
	private final File media_dir;
	private final File upload_dir;

	/**
	 * Kept in file order; findOperator returns the first match, so with a repeated id the earlier
	 * operator wins.
	 */
	private final List<Operator> operators = new ArrayList<Operator>();
	/**
	 * A repeated hospital id replaces the earlier value but keeps the first one's place in
	 * iteration, since LinkedHashMap keeps insertion order on re-insert.
	 */
	private final Map<String, Hospital> hospitals = new LinkedHashMap<String, Hospital>();

	// prints one line per request when true
	private volatile boolean verbose = false;

	/**
	 * Starts the server on 127.0.0.1 and the given port (0 = any free port). The media files are
	 * read from media/ beside the data file; uploads are written into upload_dir.
	 */
	public static AngelsServer start(int port, File data_file, File upload_dir) throws Exception {
		// Returns only once the server is listening, because the constructor ends with
		// server.start().
		return new AngelsServer(port, data_file, upload_dir);
	}

	private AngelsServer(int port, File data_file, File upload_dir) throws Exception {
		// Loading comes first, so a bad data file throws before any socket is bound and before a
		// handler can see empty collections.
		loadData(data_file);
		this.media_dir = new File(data_file.getAbsoluteFile().getParentFile(), "media");
		this.upload_dir = upload_dir;

		// A backlog of 0 lets the system use its default queue length.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		// Each context wraps its answer method in handle, which reads the body, turns exceptions
		// into a 500 reply and writes the result.
		server.createContext(REQUEST_PATH, ex -> handle(ex, this::answerRequest));
		server.createContext(UPLOAD_PATH, ex -> handle(ex, this::answerUpload));
		server.createContext("/", ex -> handle(ex, this::answerFile));
		// A cached pool runs concurrent exchanges on their own threads; the field is kept so that
		// stop can shut the pool down.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * With port 0 this is the port the system actually chose.
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public File getUploadDir() {
		return upload_dir;
	}

	public void stop() {
		// A delay of 0 closes the listener without waiting for exchanges in progress; shutdownNow
		// then interrupts the pool's threads.
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * args: [port (default 8080)] [data file (default stubs/server/data.xml)] [upload dir
	 * (default <tmp>/angels_uploads)]
	 */
	public static void main(String[] args) throws Exception {
		// A first argument that is not a number throws NumberFormatException before anything
		// starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data.xml");
		File uploads = args.length > 2 ? new File(args[2]) : new File(System.getProperty("java.io.tmpdir"), "angels_uploads");
		AngelsServer s = start(port, data, uploads);
		s.setVerbose(true);
		System.out.println("AngelsServer on 127.0.0.1:" + s.getPort() + ", data " + data + ", uploads " + uploads);
		System.out.println("run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
	}

	/* ---------------------------------------------------------------- data */

	private static class Operator {
		/**
		 * Every field is the attribute string as written, and a missing attribute reads as ""
		 * because getAttribute gives an empty string for it.
		 */
		String id, password, first_name, last_name, alert_message;
		List<String> hospital_ids = new ArrayList<String>();
	}

	private static class Hospital {
		String id, name, description;
		List<Department> departments = new ArrayList<Department>();
	}

	private static class Department {
		/**
		 * Numbers such as size, angle_to_north or lat stay unparsed strings and reach the app
		 * exactly as written in the data file.
		 */
		String id, hospital_id, name, description, map, map_modified_date, size, angle_to_north, lat, lng;
		List<Tag> tags = new ArrayList<Tag>();
		List<Training> trainings = new ArrayList<Training>();
	}

	private static class Tag {
		String id, department_id, name, risk_id, category, critical_level, description;
		String image, image_modified_date, position_x, position_y, position_z, latitude, longitude;
		List<Content> contents = new ArrayList<Content>();
	}

	private static class Content {
		String file;
		// every attribute but file, passed on as it is
		Map<String, String> attributes = new LinkedHashMap<String, String>();
	}

	private static class Training {
		String id, name, description;
		List<String[]> steps = new ArrayList<String[]>();		// {number, message}
		List<String[]> tags = new ArrayList<String[]>();		// {tag id, step, needed, message}
	}

	private void loadData(File data_file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data_file).getDocumentElement();
		for (Element o : children(root, "operator")) {
			Operator op = new Operator();
			op.id = o.getAttribute("id");
			op.password = o.getAttribute("password");
			op.first_name = o.getAttribute("first_name");
			op.last_name = o.getAttribute("last_name");
			op.alert_message = o.getAttribute("alert_message");
			// Trimming first keeps a leading space from giving an empty first item; the isEmpty
			// check still drops the single "" that an empty attribute splits into, while "h1  h2"
			// gives h1 and h2.
			for (String h : o.getAttribute("hospitals").trim().split("\\s+"))
				if (!h.isEmpty()) op.hospital_ids.add(h);
			operators.add(op);
		}
		for (Element h : children(root, "hospital")) {
			Hospital hosp = new Hospital();
			hosp.id = h.getAttribute("id");
			hosp.name = h.getAttribute("name");
			hosp.description = h.getAttribute("description");
			for (Element d : children(h, "department")) {
				Department dep = new Department();
				dep.id = d.getAttribute("id");
				// The department keeps its hospital's id, which department() sends back as
				// department_xml_resource_hospital_id.
				dep.hospital_id = hosp.id;
				dep.name = d.getAttribute("name");
				dep.description = d.getAttribute("description");
				dep.map = d.getAttribute("map");
				dep.map_modified_date = d.getAttribute("map_modified_date");
				dep.size = d.getAttribute("size");
				dep.angle_to_north = d.getAttribute("angle_to_north");
				dep.lat = d.getAttribute("lat");
				dep.lng = d.getAttribute("lng");
				// children looks only at direct children, so tag or training elements nested
				// deeper are not read.
				for (Element t : children(d, "tag"))
					dep.tags.add(readTag(t, dep.id));
				for (Element t : children(d, "training"))
					dep.trainings.add(readTraining(t));
				hosp.departments.add(dep);
			}
			hospitals.put(hosp.id, hosp);
		}
	}

	private static Tag readTag(Element t, String department_id) {
		Tag tag = new Tag();
		tag.id = t.getAttribute("id");
		tag.department_id = department_id;
		tag.name = t.getAttribute("name");
		tag.risk_id = t.getAttribute("risk_id");
		tag.category = t.getAttribute("category");
		tag.critical_level = t.getAttribute("critical_level");
		tag.image = t.getAttribute("image");
		tag.image_modified_date = t.getAttribute("image_modified_date");
		tag.position_x = t.getAttribute("position_x");
		tag.position_y = t.getAttribute("position_y");
		tag.position_z = t.getAttribute("position_z");
		tag.latitude = t.getAttribute("latitude");
		tag.longitude = t.getAttribute("longitude");
		// Each description element overwrites the last, so only the last one counts; with none the
		// description stays "".
		tag.description = "";
		for (Element d : children(t, "description"))
			tag.description = d.getTextContent().trim();
		for (Element c : children(t, "content")) {
			Content content = new Content();
			content.file = c.getAttribute("file");
			// type first, for readable answers
			content.attributes.put("type", c.getAttribute("type"));
			// The DOM gives no fixed order for attributes, so apart from type coming first, the
			// order in the answer follows the parser.
			NamedNodeMap attrs = c.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				String name = attrs.item(i).getNodeName();
				// file becomes the element text and type is already in the map, so both are
				// skipped here.
				if (!name.equals("file") && !name.equals("type"))
					content.attributes.put(name, attrs.item(i).getNodeValue());
			}
			tag.contents.add(content);
		}
		return tag;
	}

	private static Training readTraining(Element t) {
		Training tr = new Training();
		tr.id = t.getAttribute("id");
		tr.name = t.getAttribute("name");
		tr.description = t.getAttribute("description");
		for (Element s : children(t, "step"))
			tr.steps.add(new String[] { s.getAttribute("number"), s.getTextContent().trim() });
		for (Element s : children(t, "training_tag"))
			tr.tags.add(new String[] { s.getAttribute("tag"), s.getAttribute("step"), s.getAttribute("needed"), s.getTextContent().trim() });
		return tr;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> r = new ArrayList<Element>();
		// Walking the siblings, unlike getElementsByTagName, keeps the search to direct children.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				r.add((Element) n);
		return r;
	}

	/**
	 * Usernames are operator ids: tag_id "" with username "u1" and password "p" finds the operator
	 * whose id is "u1" and password "p", and a non-empty tag_id skips the password check.
	 */
	private Operator findOperator(String tag_id, String username, String password) {
		for (Operator op : operators) {
			// the badge's tag id, or when it is empty the typed username and password
			if (!tag_id.isEmpty() ? op.id.equals(tag_id) : (op.id.equals(username) && op.password.equals(password)))
				return op;
		}
		return null;
	}

	/**
	 * A linear search over every hospital in file order; a department id repeated across hospitals
	 * gives its first occurrence.
	 */
	private Department findDepartment(String id) {
		for (Hospital h : hospitals.values())
			for (Department d : h.departments)
				if (d.id.equals(id)) return d;
		return null;
	}

	/**
	 * Same walk as findDepartment, one level deeper; a repeated tag id gives the first one in file
	 * order.
	 */
	private Tag findTag(String id) {
		for (Hospital h : hospitals.values())
			for (Department d : h.departments)
				for (Tag t : d.tags)
					if (t.id.equals(id)) return t;
		return null;
	}

	/* ---------------------------------------------------------------- answers */

	/**
	 * A flat XML answer: root <response>, one element per key, with attributes and text.
	 */
	private static class Answer {
		/**
		 * The builder holds the opened root, and bytes() appends the closing tag without changing
		 * sb, so calling it twice gives the same document.
		 */
		private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");

		/**
		 * Every answer therefore starts with its type and status elements.
		 */
		Answer(String type, String status) {
			value("type", type);
			value("status", status);
		}

		Answer value(String name, Object text) {
			return element(name, null, text);
		}

		/**
		 * Attribute values and text are escaped but names are not, so names must already be valid
		 * XML names; String.valueOf prints counts as decimals and a null text as "null".
		 */
		Answer element(String name, Map<String, String> attributes, Object text) {
			sb.append('<').append(name);
			if (attributes != null)
				for (Map.Entry<String, String> a : attributes.entrySet())
					sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
			// never <x/>: the app's parser reads <x></x> the same way, and the cache files copy it
			sb.append('>').append(escape(String.valueOf(text))).append("</").append(name).append(">\n");
			return this;
		}

		byte[] bytes() {
			// UTF-8 matches the encoding declared in the header line.
			return (sb.toString() + "</response>\n").getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Covers the characters that matter in text and in double-quoted attributes; apostrophes pass
	 * through because the attributes here are always double-quoted.
	 */
	private static String escape(String s) {
		StringBuilder r = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': r.append("&amp;"); break;
			case '<': r.append("&lt;"); break;
			case '>': r.append("&gt;"); break;
			case '"': r.append("&quot;"); break;
			default: r.append(c);
			}
		}
		return r.toString();
	}

	/**
	 * Takes names and values in turn; an odd last name with no value is dropped, so ("a", "1",
	 * "b") gives {a=1}.
	 */
	private static Map<String, String> attrs(String... pairs) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	/**
	 * Answers a form post by its TYPE.
	 */
	private Reply answerRequest(HttpExchange ex, byte[] body) {
		// Query and body are both read, so a request can arrive as GET or as a form POST.
		Map<String, String> p = formParameters(ex.getRequestURI().getRawQuery(), body);
		String type = p.getOrDefault("TYPE", "");
		Answer a;
		switch (type) {
		case "LOGIN":
			// download_all counts only when it is exactly "1"; missing parameters act as empty
			// strings.
			a = login(p.getOrDefault("TAG_ID", ""), p.getOrDefault("username", ""), p.getOrDefault("password", ""), "1".equals(p.get("download_all")));
			break;
		case "DEPARTMENTS_REQUEST":
			a = departments(p.getOrDefault("HOSPITAL_ID", ""));
			break;
		case "DEPARTMENT_NAVIGATION":
			a = departmentNavigation(p.getOrDefault("department_id", ""));
			break;
		case "TAG_CONTENT_DESCRIPTION":
			a = tagContents(p.getOrDefault("tag_id", ""));
			break;
		case "LOGOUT":
			a = new Answer("LOGOUT", "OK");
			break;
		// An unknown or missing TYPE still gets an answer, with status ERROR and the TYPE echoed
		// back.
		default:
			a = new Answer(type, "ERROR").value("message", "unknown request type");
		}
		if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + p);
		// The HTTP code is 200 even when the answer's status is ERROR.
		return new Reply(200, "text/xml; charset=UTF-8", a.bytes());
	}

	private Answer login(String tag_id, String username, String password, boolean download_all) {
		Operator op = findOperator(tag_id, username, password);
		// An unknown operator gets only a message, with no hospital keys.
		if (op == null)
			return new Answer("LOGIN", "ERROR").value("message", "unknown operator");

		Answer a = new Answer("LOGIN", "OK");
		a.value("user_id", op.id);
		a.value("first_name", op.first_name);
		a.value("last_name", op.last_name);
		a.value("alert_message", op.alert_message);

		List<Hospital> hs = new ArrayList<Hospital>();
		// Ids of hospitals missing from the data are skipped, so the indexes stay dense: ids [h1,
		// hx, h2] with no hx give indexes 0 and 1.
		for (String id : op.hospital_ids)
			if (hospitals.containsKey(id)) hs.add(hospitals.get(id));
		a.value("hospital_xml_resource_number", hs.size());
		for (int i = 0; i < hs.size(); i++) {
			a.value("hospital_xml_resource_id" + i, hs.get(i).id);
			a.value("hospital_xml_resource_name" + i, hs.get(i).name);
			a.value("hospital_xml_resource_description" + i, hs.get(i).description);
		}
		// Without download_all the answer ends after the hospital list.
		if (!download_all) return a;

		// the whole tree of the operator's hospitals; a department's index is its place here
		List<Department> deps = new ArrayList<Department>();
		for (Hospital h : hs) deps.addAll(h.departments);
		a.value("department_xml_resource_number", deps.size());
		for (int i = 0; i < deps.size(); i++) {
			Department d = deps.get(i);
			// Training keys use "i_j": the second training of the first department gets index
			// "0_1".
			department(a, d, i);
			a.value("department_xml_trainings_number" + i, d.trainings.size());
			for (int j = 0; j < d.trainings.size(); j++)
				training(a, d.trainings.get(j), i + "_" + j);
		}

		// Tag indexes run across all departments in order and do not restart: departments with 2
		// and 3 tags give k from 0 to 4.
		List<Tag> tags = new ArrayList<Tag>();
		for (Department d : deps) tags.addAll(d.tags);
		a.value("department_xml_tags_number", tags.size());
		for (int k = 0; k < tags.size(); k++)
			tag(a, tags.get(k), k);

		// The total count goes out before the contents, then c is reused as a running index, so
		// content numbering also continues across tags.
		int c = 0;
		for (Tag t : tags) c += t.contents.size();
		a.value("tags_num_contents", c);
		c = 0;
		for (Tag t : tags)
			for (Content content : t.contents)
				content(a, t, content, c++);
		return a;
	}

	private Answer departments(String hospital_id) {
		Hospital h = hospitals.get(hospital_id);
		// An unknown hospital gives status ERROR with a count of 0 and no department keys.
		Answer a = new Answer("DEPARTMENTS_LIST", h == null ? "ERROR" : "OK");
		List<Department> deps = h == null ? new ArrayList<Department>() : h.departments;
		a.value("department_xml_resource_number", deps.size());
		for (int i = 0; i < deps.size(); i++)
			department(a, deps.get(i), i);
		return a;
	}

	private Answer departmentNavigation(String department_id) {
		Department d = findDepartment(department_id);
		Answer a = new Answer("DEPARTMENT_NAVIGATION", d == null ? "ERROR" : "OK");
		// A missing department gives status ERROR with empty tag and training lists, so both
		// counts are 0.
		List<Tag> tags = d == null ? new ArrayList<Tag>() : d.tags;
		List<Training> trainings = d == null ? new ArrayList<Training>() : d.trainings;
		a.value("department_xml_tags_number", tags.size());
		for (int k = 0; k < tags.size(); k++)
			tag(a, tags.get(k), k);
		a.value("department_xml_trainings_number", trainings.size());
		for (int j = 0; j < trainings.size(); j++)
			training(a, trainings.get(j), String.valueOf(j));
		return a;
	}

	private Answer tagContents(String tag_id) {
		Tag t = findTag(tag_id);
		// With t null, contents is empty, so content() is never called with a null tag.
		Answer a = new Answer("CONTENT_DESCRIPTION", t == null ? "ERROR" : "OK");
		List<Content> contents = t == null ? new ArrayList<Content>() : t.contents;
		a.value("num_contents", contents.size());
		for (int i = 0; i < contents.size(); i++)
			content(a, t, contents.get(i), i);
		return a;
	}

	/**
	 * The department keys, as both LOGIN and DEPARTMENTS_REQUEST read them.
	 */
	private static void department(Answer a, Department d, int i) {
		a.value("department_xml_resource_id" + i, d.id);
		// The map file name is appended to MEDIA_URI; an empty map attribute gives the bare
		// MEDIA_URI.
		a.element("department_xml_resource_image" + i, attrs("modified_date", d.map_modified_date), MEDIA_URI + d.map);
		a.value("department_xml_resource_name" + i, d.name);
		a.value("department_xml_resource_description" + i, d.description);
		a.value("department_xml_resource_size" + i, d.size);
		a.value("department_xml_resource_angle_to_north" + i, d.angle_to_north);
		a.value("department_xml_resource_lat" + i, d.lat);
		a.value("department_xml_resource_lng" + i, d.lng);
		a.value("department_xml_resource_hospital_id" + i, d.hospital_id);
	}

	/**
	 * The training keys: index is "<department>_<training>" in LOGIN, "<training>" in
	 * DEPARTMENT_NAVIGATION.
	 */
	private static void training(Answer a, Training tr, String index) {
		a.value("department_training_id" + index, tr.id);
		a.value("department_training_name" + index, tr.name);
		a.value("department_training_description" + index, tr.description);
		// Step keys add "_<h>" to the index: index "0_1", step 2 gives
		// department_training_step_number0_1_2.
		a.value("department_training_steps_number" + index, tr.steps.size());
		for (int h = 0; h < tr.steps.size(); h++) {
			a.value("department_training_step_number" + index + "_" + h, tr.steps.get(h)[0]);
			a.value("department_training_step_message" + index + "_" + h, tr.steps.get(h)[1]);
		}
		a.value("department_training_tags" + index, tr.tags.size());
		for (int h = 0; h < tr.tags.size(); h++) {
			String[] t = tr.tags.get(h);
			// These keys put the index after "department_training" and h at the end: index "3", h
			// 0 gives department_training3_tag_id0.
			a.value("department_training" + index + "_tag_id" + h, t[0]);
			a.value("department_training" + index + "_tag_step" + h, t[1]);
			a.value("department_training" + index + "_tag_needed" + h, t[2]);
			a.value("department_training" + index + "_tag_message" + h, t[3]);
		}
	}

	/**
	 * The tag keys, as both LOGIN and DEPARTMENT_NAVIGATION read them.
	 */
	private static void tag(Answer a, Tag t, int k) {
		a.value("department_tag_id" + k, t.id);
		// The name element carries the risk id as its id attribute, while the tag's own id goes in
		// department_tag_id.
		a.element("department_tag_name" + k, attrs("id", t.risk_id, "critical_level", t.critical_level, "category", t.category), t.name);
		a.value("department_tag_description" + k, t.description);
		a.element("department_tag_tracking_image" + k, attrs("position_x", t.position_x, "position_y", t.position_y,
				"position_z", t.position_z, "latitude", t.latitude, "longitude", t.longitude,
				"modified_date", t.image_modified_date), MEDIA_URI + t.image);
		a.value("department_tag_department_id" + k, t.department_id);
	}

	private static void content(Answer a, Tag t, Content c, int i) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		// type goes first, then tag_id; putAll puts type again with the same value, which keeps
		// its first place, but an attribute named tag_id in the data overwrites the tag's id.
		m.put("type", c.attributes.get("type"));
		m.put("tag_id", t.id);
		m.putAll(c.attributes);
		a.element("content" + i, m, MEDIA_URI + c.file);
	}

	/* ---------------------------------------------------------------- files */

	private static final Map<String, String> CONTENT_TYPES = new HashMap<String, String>();
	static {
		// Keys are lowercase extensions, matched after the last dot; any other extension falls
		// back to application/octet-stream.
		CONTENT_TYPES.put("png", "image/png");
		CONTENT_TYPES.put("jpg", "image/jpeg");
		CONTENT_TYPES.put("txt", "text/plain; charset=UTF-8");
		CONTENT_TYPES.put("wav", "audio/wav");
		CONTENT_TYPES.put("mp4", "video/mp4");
		CONTENT_TYPES.put("zip", "application/zip");
		CONTENT_TYPES.put("obj", "text/plain");
	}

	/**
	 * Serves media/<file> at MEDIA_PATH<file>, for any method.
	 */
	private Reply answerFile(HttpExchange ex, byte[] body) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		// getPath gives the decoded path, so an encoded slash becomes "/" and is refused by the
		// check below.
		if (path != null && path.startsWith(MEDIA_PATH)) {
			String name = path.substring(MEDIA_PATH.length());
			File f = new File(media_dir, name);
			// Only a plain name directly in media_dir is served: "a/b.png", a backslash or ".."
			// answer 404.
			if (!name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..") && f.isFile()) {
				// With no dot, lastIndexOf gives -1, so the whole name is the extension: "README"
				// looks up "readme" and gets application/octet-stream.
				String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
				return new Reply(200, CONTENT_TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f.toPath()));
			}
		}
		return new Reply(404, "text/plain; charset=UTF-8", ("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Stores the file part of a multipart/form-data post (field "uploadedfile", or else the first
	 * part with a filename) into upload_dir under its filename.
	 */
	private Reply answerUpload(HttpExchange ex, byte[] body) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = null;
		// The media type and the boundary parameter name are matched case-insensitively, and
		// quotes around the boundary value are removed.
		if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
			for (String part : ct.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("boundary="))
					boundary = part.substring(9).replace("\"", "");
			}
		}
		if (boundary == null)
			return textReply(400, "multipart/form-data expected\n");

		// ISO-8859-1 maps each character to one byte, so the delimiter's bytes compare directly
		// with the raw body.
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		String filename = null;
		byte[] content = null;
		// In each step the part's headers end at the first blank line after the delimiter, and its
		// content ends at the CRLF before the next delimiter, so that CRLF is not stored.
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after the delimiter closes the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headers_end = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headers_end < 0) break;
			int next = indexOf(body, concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), delimiter), headers_end + 4);
			if (next < 0) break;
			String headers = new String(body, start, headers_end - start, StandardCharsets.UTF_8);
			String name = dispositionValue(headers, "name");
			String fname = dispositionValue(headers, "filename");
			// The first part with a filename is kept until a part named uploadedfile replaces it;
			// that part ends the loop.
			if (fname != null && (content == null || "uploadedfile".equals(name))) {
				filename = fname;
				content = java.util.Arrays.copyOfRange(body, headers_end + 4, next);
				if ("uploadedfile".equals(name)) break;
			}
			// next points at the CRLF before the delimiter, so skipping 2 bytes lands on the
			// delimiter for the next step.
			pos = next + 2;
		}
		if (content == null)
			return textReply(400, "no file part\n");

		// only the name: a client may send a path
		filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
		// "C:\logs\a.txt" is cut to "a.txt"; a name ending in a slash becomes empty and is
		// refused.
		if (filename.isEmpty() || filename.equals(".") || filename.equals(".."))
			return textReply(400, "bad filename\n");
		upload_dir.mkdirs();
		// An existing file with that name is overwritten.
		Files.write(new File(upload_dir, filename).toPath(), content);
		if (verbose) System.out.println("upload " + filename + " (" + content.length + " bytes)");
		return textReply(200, "OK " + filename + " " + content.length + "\n");
	}

	// the value of key="..." in a part's Content-Disposition header
	private static String dispositionValue(String headers, String key) {
		// Only Content-Disposition lines are searched, and keys are compared case-sensitively.
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) continue;
			for (String item : line.substring(line.indexOf(':') + 1).split(";")) {
				item = item.trim();
				// Items are split on ';' and trimmed, so each starts with its own key and "name="
				// does not match inside "filename=".
				if (item.startsWith(key + "=")) {
					String v = item.substring(key.length() + 1);
					// A value that is a single quote character has length 1 and is returned as it
					// is.
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
					return v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// copyOf pads the tail with zeros, which b then fills.
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/* ---------------------------------------------------------------- HTTP */

	private static class Reply {
		final int code;
		final String content_type;
		final byte[] body;

		Reply(int code, String content_type, byte[] body) {
			this.code = code;
			this.content_type = content_type;
			this.body = body;
		}
	}

	private static Reply textReply(int code, String text) {
		return new Reply(code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private interface Handler {
		Reply answer(HttpExchange ex, byte[] body) throws Exception;
	}

	/**
	 * The finally closes the exchange even when reading or writing fails; exceptions from the
	 * handler itself become a 500 text reply instead.
	 */
	private void handle(HttpExchange ex, Handler handler) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			Reply r;
			try {
				r = handler.answer(ex, body);
			} catch (Exception e) {
				e.printStackTrace();
				r = textReply(500, "error: " + e + "\n");
			}
			ex.getResponseHeaders().set("Content-Type", r.content_type);
			if (ex.getRequestMethod().equals("HEAD")) {
				// HEAD gets the status and headers with length -1, which means no body.
				ex.sendResponseHeaders(r.code, -1);
			} else {
				// An empty body is sent as -1 because HttpServer reads a length of 0 as chunked
				// output of unknown length.
				ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
				OutputStream out = ex.getResponseBody();
				out.write(r.body);
				out.close();
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * Reads until read returns 0 or -1 and gives every byte read.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Form parameters of the query string and of an x-www-form-urlencoded body; the body wins.
	 */
	private static Map<String, String> formParameters(String query, byte[] body) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		// The query is read first and the body second, so a key present in both keeps the body's
		// value; a null query is skipped.
		for (String s : new String[] { query, new String(body, StandardCharsets.UTF_8) }) {
			if (s == null || s.isEmpty()) continue;
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				// A pair without '=' gives its key with an empty value: "download_all" gives
				// download_all = "".
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				// URLDecoder also turns '+' into a space.
				p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return p;
	}
}
