/*
 * Stand-in for the host kernel's Context, the connection to its database, which cannot be had
 * here. This plain replacement holds the whole database in memory: it is filled from the lines of
 * a data file (policy, type, bus, rel and rpe lines; see README.md), evaluates the selects that
 * the programs use, and keeps the user stack, the open transaction and the notices and mails that
 * a run produced.
 */
package matrix.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

public class Context {
  /** The fields of each kind of line, in the order that they follow the kind. */
  private static final Map<String, List<String>> LAYOUT = Map.of(
      "policy", List.of("id", "value"),
      "type", List.of("id", "value"),
      "rpe", List.of("id", "value"),
      "bus", List.of("id", "type", "name", "policy", "current", "owner", "attributes", "interfaces"),
      "rel", List.of("id", "type", "from", "to", "attributes", "interfaces"));

  /** One line of the data. */
  public static class Row {
    public final String kind;
    public final Map<String, String> fields = new HashMap<>();
    public final Map<String, String> attributes = new LinkedHashMap<>();
    public final Set<String> interfaces = new LinkedHashSet<>();

    Row(String kind) {
      this.kind = kind;
    }

    public String get(String field) {
      return fields.getOrDefault(field, "");
    }
  }

  public final List<Row> rows = new ArrayList<>();
  public final List<String> notices = new ArrayList<>();
  public final List<String> mails = new ArrayList<>();
  /** The user stack, its top first. */
  public final Deque<String> users = new ArrayDeque<>(List.of(System.getProperty("user.name")));
  /** The data as it stood when the open transaction started; null while none is open. */
  private List<String> saved;

  /** Adds the lines of a data file: fields split on '|', '#' starts a comment. */
  public void load(List<String> lines) {
    for (String line : lines) {
      String text = line.replaceFirst("#.*", "").trim();
      if (!text.isEmpty()) {
        add(text);
      }
    }
  }

  /** Adds one line of data; trailing fields may be left off. */
  public Row add(String line) {
    String[] values = line.split("\\|", -1);
    List<String> layout = LAYOUT.get(values[0].trim());
    if (layout == null) {
      throw new IllegalArgumentException("unknown data line: " + line);
    }
    Row row = new Row(values[0].trim());
    for (int i = 0; i < layout.size(); i++) {
      String value = i + 1 < values.length ? values[i + 1].trim() : "";
      if (layout.get(i).equals("attributes")) {
        for (String pair : value.split(";")) {
          if (pair.contains("=")) {
            row.attributes.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
          }
        }
      } else if (layout.get(i).equals("interfaces")) {
        for (String name : value.split(",")) {
          if (!name.isBlank()) {
            row.interfaces.add(name.trim());
          }
        }
      } else {
        row.fields.put(layout.get(i), value);
      }
    }
    rows.add(row);
    return row;
  }

  /** Every line of the data as it now stands, in the data file's format. */
  public List<String> dump() {
    List<String> lines = new ArrayList<>();
    for (Row row : rows) {
      StringBuilder line = new StringBuilder(row.kind);
      for (String field : LAYOUT.get(row.kind)) {
        line.append('|');
        if (field.equals("attributes")) {
          line.append(row.attributes.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(";")));
        } else if (field.equals("interfaces")) {
          line.append(String.join(",", row.interfaces));
        } else {
          line.append(row.get(field));
        }
      }
      lines.add(line.toString().replaceFirst("\\|+$", ""));
    }
    return lines;
  }

  /** The object or relationship with this id, or null. */
  public Row find(String id) {
    for (Row row : rows) {
      if ((row.kind.equals("bus") || row.kind.equals("rel")) && row.get("id").equals(id)) {
        return row;
      }
    }
    return null;
  }

  /** The object or relationship with this id; an id that is not in the data throws. */
  public Row object(String id) throws MatrixException {
    Row row = find(id);
    if (row == null) {
      throw new MatrixException("No object or relationship has the id " + id);
    }
    return row;
  }

  /** The value of a policy, type or rpe line, or null. */
  public String value(String kind, String name) {
    for (Row row : rows) {
      if (row.kind.equals(kind) && row.get("id").equals(name)) {
        return row.get("value");
      }
    }
    return null;
  }

  /** The states of a policy in order; none for a policy that is not declared. */
  public List<String> states(String policy) {
    String states = value("policy", policy);
    return states == null ? List.of() : List.of(states.split("\\s*,\\s*"));
  }

  /** True when the object's type is the given type or one of its descendants. */
  public boolean isKindOf(String id, String type) {
    Row row = find(id);
    for (String t = row == null ? null : row.get("type"); t != null && !t.isEmpty(); t = value("type", t)) {
      if (t.equals(type)) {
        return true;
      }
    }
    return false;
  }

  /** True when the object's current state is the given state or a later one of its policy. */
  public boolean atLeast(String id, String state) {
    Row row = find(id);
    List<String> states = row == null ? List.of() : states(row.get("policy"));
    return states.contains(state) && states.indexOf(row.get("current")) >= states.indexOf(state);
  }

  /** The state after the object's current one in its policy; null in its last state. */
  public String nextState(String id) throws MatrixException {
    Row row = object(id);
    List<String> states = states(row.get("policy"));
    int current = states.indexOf(row.get("current"));
    return current < 0 || current + 1 == states.size() ? null : states.get(current + 1);
  }

  /** The relationships of a type (any type when null) whose end, "from" or "to", is id. */
  public List<Row> rels(String id, String type, String end) {
    List<Row> result = new ArrayList<>();
    for (Row row : rows) {
      if (row.kind.equals("rel") && (type == null || row.get("type").equals(type)) && (id == null || row.get(end).equals(id))) {
        result.add(row);
      }
    }
    return result;
  }

  /** The ids at the other end of those relationships. */
  public List<String> related(String id, String type, String end) {
    List<String> result = new ArrayList<>();
    for (Row row : rels(id, type, end)) {
      result.add(row.get(end.equals("from") ? "to" : "from"));
    }
    return result;
  }

  public Map<String, String> select(String id, List<String> selects) throws MatrixException {
    Map<String, String> data = new HashMap<>();
    for (String select : selects) {
      data.put(select, select(id, select));
    }
    return data;
  }

  /** The value of one select on an object or relationship. */
  public String select(String id, String select) throws MatrixException {
    Row row = object(id);
    String name = select.contains("[") ? select.substring(select.lastIndexOf('[') + 1, select.indexOf(']')) : "";
    if (select.startsWith("attribute[")) {
      return row.attributes.getOrDefault(name, "");
    } else if (select.startsWith("interface[")) {
      return bool(row.interfaces.contains(name));
    } else if (select.startsWith("type.kindof[")) {
      return bool(isKindOf(id, name));
    } else if (select.startsWith("from[|interface[")) {
      return bool(rels(id, null, "from").stream().anyMatch(rel -> rel.interfaces.contains(name)));
    } else if (select.startsWith("from.")) {
      return select(row.get("from"), select.substring("from.".length()));
    }
    String field = select.equals("physicalid") ? "id" : select;
    if (!row.fields.containsKey(field)) {
      throw new MatrixException("Unknown select " + select);
    }
    return row.get(field);
  }

  private static String bool(boolean value) {
    return value ? "TRUE" : "FALSE";
  }

  /** A new id, the prefix and the first number that no object or relationship has. */
  public String newId(String prefix) {
    int number = 1;
    while (find(prefix + number) != null) {
      number++;
    }
    return prefix + number;
  }

  public String getUser() {
    return users.peek();
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }

  public boolean isTransactionActive() {
    return saved != null;
  }

  public void start(boolean update) throws MatrixException {
    if (saved != null) {
      throw new MatrixException("A transaction is already active");
    }
    saved = dump();
  }

  public void start(TransactionParameters parameters) throws MatrixException {
    start(parameters.update);
  }

  public void commit() throws MatrixException {
    end();
  }

  /** Ends the transaction and puts the data back as it stood at its start. */
  public void abort() throws MatrixException {
    List<String> before = end();
    rows.clear();
    load(before);
  }

  private List<String> end() throws MatrixException {
    if (saved == null) {
      throw new MatrixException("No transaction is active");
    }
    List<String> before = saved;
    saved = null;
    return before;
  }
}
