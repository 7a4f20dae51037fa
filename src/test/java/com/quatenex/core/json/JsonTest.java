/*
 * Tests the JSON helpers. ZDJson.toJSON writes objects and lists as JSON text. JsonDateHelper
 * fills objects from JSON, including nested objects, lists of strings and lists of objects, and it
 * can rename a JSON key onto a field.
 */
package com.quatenex.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

	public static class Address {
		private String city;

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}
	}

	/**
	 * The fields are package-private, so the tests read them directly. id has no setter.
	 */
	public static class Person {
		String name;
		int age;
		Long id;
		Address address;
		List<String> tags;
		List<Person> friends;

		public void setFriends(List<Person> friends) {
			this.friends = friends;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setAge(int age) {
			this.age = age;
		}

		public void setAddress(Address address) {
			this.address = address;
		}

		public void setTags(List<String> tags) {
			this.tags = tags;
		}
	}

	private static Person person(String name, int age) {
		Person p = new Person();
		p.name = name;
		p.age = age;
		return p;
	}

	@Test
	public void toJSONOfAnObjectAndOfAList() {
		Person p = person("Li \"Lei\" \\", 30);
		p.id = 7L;
		assertEquals("{\"name\":\"Li \\\"Lei\\\" \\\\\",\"age\":30,\"id\":7,\"address\":\"null\",\"tags\":\"null\",\"friends\":\"null\"}",
				new ZDJson().toJSON(p));
		Address a = new Address();
		a.city = "Xi'an";
		assertEquals("{\"java.lang.Object\":[{\"city\":\"Xi'an\"},{\"city\":\"null\"}]}",
				new ZDJson().toJSON(Arrays.asList(a, new Address())));
	}

	@Test
	public void fillObjectDomainFillsNestedObjectsAndLists() throws Exception {
		JSONObject json = new JSONObject("{\"full_name\":\"Han\",\"age\":41,\"address\":{\"city\":\"Wuhan\"},"
				+ "\"tags\":[\"a/b\",\"c\"],\"friends\":[{\"full_name\":\"Mei\",\"age\":39,\"tags\":[\"x\"]},{\"full_name\":\"Tao\"}]}");
		Person p = new JsonDateHelper("com.quatenex.core.json").fillObjectDomain(Person.class, null, json,
				Collections.singletonMap("name", "full_name"));
		assertEquals("Han", p.name);
		assertEquals(41, p.age);
		assertEquals("Wuhan", p.address.city);
		// A slash in a string value is kept as it is.
		assertEquals(Arrays.asList("a/b", "c"), p.tags);
		assertEquals(2, p.friends.size());
		assertEquals("Mei", p.friends.get(0).name);
		assertEquals(39, p.friends.get(0).age);
		// a friend has no friends of its own: the setters after setFriends still fill
		assertEquals(Arrays.asList("x"), p.friends.get(0).tags);
		// A friend with no age in the JSON keeps the int default 0.
		assertEquals(0, p.friends.get(1).age);
	}

	@Test
	public void fillDomainFillsEachObjectAndSkipsEmptyValues() throws Exception {
		JSONArray json = new JSONArray("[{\"name\":\"A\",\"age\":\"\"},{\"name\":\"null\",\"age\":5}]");
		// Same filling applied to each element of the array, with no key renaming.
		List<Person> people = new JsonDateHelper().fillDomain(Person.class, null, json, null);
		assertEquals("A", people.get(0).name);
		// An empty string is skipped, so age stays 0.
		assertEquals(0, people.get(0).age);
		// The string "null" gives a null field, not the text "null".
		assertNull(people.get(1).name);
		assertEquals(5, people.get(1).age);
	}
}
