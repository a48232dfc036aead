/*
 * Relationship kinds built once from Lookup entries by initialize and then looked up by id or
 * exact name. isSelf, isSpouse and isChild test fixed id sets, and isOther is true when none of
 * them match. initialize must run before find or get, because _list stays null until then.
 */
package dvns.milan.data.lookups;

import dvns.data.Id;
import dvns.milan.data.Lookup;
import dvns.util.IdUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * IMPORTANT NOTE: This loads it's data from Lookup
 */

public class Relation implements Id, Comparable<Relation>, Serializable {
    /**
     * Relations are singletons per name after initialize; equals and hashCode go by the id, so a
     * copy read back from the offline file equals its singleton.
     */
    private static HashMap<String,Relation> _nameLookup = new HashMap<String,Relation>();
    /**
     * Sorted by id and unmodifiable; getCopy hands out a mutable copy.
     */
    private static List<Relation> _list;
    private int _id;
	private String _name;

    private Relation(int id, String name) {
        _id = id;
        _name = name;
    }

    /**
     * Equal ids give 0, otherwise names compare alphabetically; initialize refuses duplicate
     * names, so two distinct relations never tie.
     */
    public int compareTo(Relation r) {
        if (equals(r)) return 0;
        return toString().compareTo(r.toString());
    }

    public String toString() {
        return _name;
    }

    public int getId() {
        return _id;
    }
    
    public boolean isSelf() {
        if (_id == 18) return true;
        return false;
    }
    
    public boolean isSpouse() {
        if (_id == 1 || _id == 53) return true;
        return false;
    }

    public boolean isChild() {
        // True only for these nine ids.
        if (_id == 5 || _id == 7 || _id == 9 || _id == 10 || _id == 15 || _id == 17 || _id == 19 || _id == 36 || _id == 43) {
            return true;
        }
        return false;
    }

    /**
     * The complement of the three tests, so each id belongs to exactly one group.
     */
    public boolean isOther() {
        return (!isSelf() && !isSpouse() && !isChild());
    }

    public boolean equals(Object obj) {
        return obj instanceof Relation && _id == ((Relation) obj)._id;
    }
	
	public int hashCode() {
		return (getId());
	}

    public static void initialize(List<Lookup> demographicAttbList) {
        int id;
        String name;
        List<Integer> check = new ArrayList<Integer>();
        List<Relation> list = new ArrayList<Relation>();
        Relation r;
        
        // Runs once: after one successful call the map is non-empty and later calls return without
        // reading their list; an empty input leaves the map empty, so a later call can still fill
        // it.
        if (_nameLookup.size() > 0) return;
        
        for (Lookup rh : demographicAttbList) {
            id = rh.getId();
            name = rh.getLabel();
            // A repeated id or name throws RuntimeException.
            if (check.contains(id)) throw new RuntimeException("Got a duplicate Relation Id of: " + id);
            if (_nameLookup.containsKey(name)) throw new RuntimeException("Got a duplicate Relation Name of: '" + name + "'");
            check.add(id);
            r = new Relation(id, name);
            _nameLookup.put(name, r);
            list.add(r);
        }

        // Built in input order, then sorted by id.
        Collections.sort(list, new IdUtils.OrderById());
        _list = Collections.unmodifiableList(list);
    }

    public static Relation find(int id) {
        // Searches the sorted list built by initialize.
        return IdUtils.find(_list, id);
    }
    
    public static Relation find(String name) {
        // Exact, case-sensitive name match; returns null for an unknown name.
        return _nameLookup.get(name);
    }
    
    public static List<Relation> get() {
        return _list;
    }
    
    public static List<Relation> getCopy() {
        return new ArrayList<Relation>(_list);
    }
}
