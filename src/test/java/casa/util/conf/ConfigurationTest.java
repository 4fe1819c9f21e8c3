package casa.util.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Exercises ConfigurationProperties and its loaders through a small Conf subclass over an enum of
 * keys. Values can come from text with conditional blocks, from a file, from arguments that may
 * name a conf= file, or from profiles that share a common block. The typed getters are checked on
 * both good values and values they cannot parse.
 */
public class ConfigurationTest {

	enum Key implements PropertyKey {
		NAME, COUNT, RATIO, FLAG, HOME, BASE, COORD, AREA, COLOR, MAP, LIST,
		/**
		 * LABEL's toString differs from the constant's name.
		 */
		LABEL {
			@Override
			public String toString() {
				return "the label";
			}
		}
	}

	static class Conf extends ConfigurationProperties {
		Conf(String file) {
			super(file, List.of(Key.values()));
			// Only this constructor expands ${...}. It runs after the whole file is loaded, so
			// home=${base}/home resolves even though base comes later in the file.
			expandVariables(properties);
		}

		Conf(String[] args) {
			super(args, List.of(Key.values()));
		}

		Conf(Properties props) {
			super(props, List.of(Key.values()));
		}

		/**
		 * Gives back the raw string, with no typed conversion.
		 */
		@Override
		protected Object getTypedValue(PropertyKey key) {
			return getProperty(key);
		}
	}

	private static File file(String text) throws IOException {
		final File file = File.createTempFile("conf", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void conditionalLoaderNestsBlocksAndJoinsContinuations() throws IOException {
		final Properties props = new Properties();
		// a is set, so the #ifdef a block is taken and gives b=2. c is not yet defined at #ifndef
		// c, so c=3 is set and d is skipped. The outer #else drops e, and #ifdef zz drops f
		// because zz is undefined. The trailing backslash joins "one " and "two", keeping a
		// newline between them.
		ConditionalPropertiesLoader.getInstance().loadProperties(new BufferedReader(new StringReader(
				"a=1\n#ifdef a\nb=2\n#ifndef c\nc=3\n#else\nd=4\n#endif\n#else\ne=5\n#endif\n"
				+ "#ifdef zz\nf=6\n#endif\nlong=one \\\ntwo\n")), props, true);

		assertEquals(Map.of("a", "1", "b", "2", "c", "3", "long", "one \ntwo"), props);
	}

	@Test
	public void fileGivesTypedValuesAndExpandsVariables() throws IOException {
		// count=0x10 is read as hex 16, the quotes around the name are removed, and color=0xFF0000
		// gives Color.RED.
		final Conf conf = new Conf(file("name=\"Alice B\"\ncount=0x10\nratio=2.5\nflag=TRUE\nhome=${base}/home\nbase=/srv\n"
				+ "coord=1.5,2\narea=0,0,10,20\ncolor=0xFF0000\nmap=a:1,b:2\nlist=x,y,z\n").getPath());

		assertEquals("Alice B", conf.getProperty(Key.NAME));
		assertEquals(16, conf.getIntProperty(Key.COUNT));
		assertEquals(2.5, conf.getDoubleProperty(Key.RATIO), 0);
		assertTrue(conf.getBooleanProperty(Key.FLAG));
		assertEquals("/srv/home", conf.getProperty(Key.HOME));
		assertEquals(2, conf.getCoordProperty(Key.COORD).y, 0);
		assertEquals(20, conf.getAreaProperty(Key.AREA).corner2.y, 0);
		assertEquals(Color.RED, conf.getColorProperty(Key.COLOR));
		assertEquals(Map.of("a", "1", "b", "2"), conf.getMapProperty(Key.MAP));
		assertEquals(List.of("x", "y", "z"), conf.getListProperty(Key.LIST));
		assertNull(conf.getProperty(Key.LABEL));
	}

	@Test
	public void badValuesGiveDefaults() {
		// Each value is malformed for its type, so the getters fall back to 0, false, null or
		// black. list is never given, so it is null too.
		final Conf conf = new Conf(new String[] {"count=abc", "ratio=", "flag=yes", "coord=1", "area=1,2,3", "color=red", "map=a:1,b", "ignored"});

		assertEquals(0, conf.getIntProperty(Key.COUNT));
		assertEquals(0, conf.getDoubleProperty(Key.RATIO), 0);
		assertFalse(conf.getBooleanProperty(Key.FLAG));
		assertNull(conf.getCoordProperty(Key.COORD));
		assertNull(conf.getAreaProperty(Key.AREA));
		assertEquals(Color.BLACK, conf.getColorProperty(Key.COLOR));
		assertNull(conf.getMapProperty(Key.MAP));
		assertNull(conf.getListProperty(Key.LIST));
	}

	@Test
	public void argumentsLoadConfFileWithoutOverwritingEarlierOnes() throws IOException {
		// The arguments are applied in order: the conf file's count=7 does not replace the count=5
		// given before it, while name, set only in the file, is taken.
		final Conf conf = new Conf(new String[] {"count=5", "conf=" + file("count=7\nname=from file\n").getPath(), "flag=true"});

		assertEquals(5, conf.getIntProperty(Key.COUNT));
		assertEquals("from file", conf.getProperty(Key.NAME));
		assertTrue(conf.getBooleanProperty(Key.FLAG));
	}

	@Test
	public void setPropertyIsReadBackUnderTheKeysName() {
		final Conf conf = new Conf(new Properties());
		// LABEL is used both to set and to get the value, so it comes back whatever name the key
		// maps to.
		conf.setProperty(Key.LABEL, "set");
		assertEquals("set", conf.getProperty(Key.LABEL));
	}

	@Test
	public void profilesAddTheCommonBlockToEachProfile() throws IOException {
		// Lines before the first [section] form the common block. Each profile gets the common
		// values, with its own lines overriding them, and an unknown profile name gives just the
		// common values.
		final ConfigurationProfiles<Conf> profiles = new ConfigurationProfiles<Conf>(new BufferedReader(new StringReader(
				"count=1\nname=common\n[one]\ncount=2\n[two]\nname=second\n"))) {
			@Override
			protected Conf makeProperties(Properties props) {
				return new Conf(props);
			}
		};

		assertEquals(2, profiles.getProfiles().size());
		assertEquals(2, profiles.getProperties("one").getIntProperty(Key.COUNT));
		assertEquals("common", profiles.getProperties("one").getProperty(Key.NAME));
		assertEquals(1, profiles.getProperties("two").getIntProperty(Key.COUNT));
		assertEquals("second", profiles.getProperties("two").getProperty(Key.NAME));
		assertEquals("common", profiles.getProperties("none").getProperty(Key.NAME));
	}
}
