/*
 * Builds a fresh panel of five properties in each test: a group heading and four editors of
 * different kinds. It then checks that values are set and read by name, that editors take their
 * property's name, that a group folds and unfolds, and how a button field reports edits.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * Property panels read and write values by property name through each kind of editor, and name
 * the editors after their properties so that event sources tell which property changed.
 */
public class PropertyPanelTest {

	/**
	 * The first property has an empty name, and its GroupLabel lists "text" and "bold" as members.
	 * "align" and "color" lie outside the group. ColorChooser is expected to act as the
	 * ButtonField under "color".
	 */
	private PropertyPanel panel() {
		PropertyPanel panel = new PropertyPanel();
		ComboBox align = new ComboBox();
		align.addItem(new ValueItem("left", "Left"));
		align.addItem(new ValueItem("right", "Right"));
		panel.addProperty(new PropertyItem("", "", new GroupLabel("Text", new String[] {"text", "bold"})));
		panel.addProperty(new PropertyItem("text", "Text", new TextArea()));
		panel.addProperty(new PropertyItem("bold", "Bold", new JCheckBox()));
		panel.addProperty(new PropertyItem("align", "Align", align));
		panel.addProperty(new PropertyItem("color", "Colour", new ColorChooser(null, "cfont")));
		return panel;
	}

	@Test
	public void valuesGoThroughEachKindOfEditor() {
		PropertyPanel panel = panel();
		panel.setValue("text", "Hello");
		// Booleans pass through the check box as the strings "true" and "false".
		panel.setValue("bold", "true");
		panel.setValue("align", "right");
		panel.setValue("color", "#ff0000");
		assertEquals("Hello", ((TextArea) panel.getItem("text").editor).getText());
		assertTrue(((JCheckBox) panel.getItem("bold").editor).isSelected());
		assertEquals("right", panel.getValue("align"));
		assertEquals("#ff0000", panel.getValue("color"));
		assertEquals("true", panel.getValue("bold"));
		panel.setValue("bold", "false");
		assertEquals("false", panel.getValue("bold"));
		// isBlank on an unknown name returns true rather than failing, while getItem returns null.
		assertTrue(panel.isBlank("missing"));
		assertNull(panel.getItem("missing"));
		// Text made only of whitespace counts as blank.
		panel.setValue("text", " ");
		assertTrue(panel.isBlank("text"));
	}

	@Test
	public void editorsAreNamedAndGroupsFold() {
		PropertyPanel panel = panel();
		// createPanel is called first. The test expects every editor to be named after its
		// property and placed directly in the returned panel.
		JPanel rows = panel.createPanel();
		JComponent text = panel.getItem("text").editor;
		assertEquals("text", text.getName());
		GroupLabel group = (GroupLabel) panel.getItem("").editor;
		// Toggling hides only the group's members, so "align" stays visible. A second toggle shows
		// the members again.
		group.toggle();
		assertFalse(text.isVisible());
		assertTrue(panel.getItem("align").editor.isVisible());
		group.toggle();
		assertTrue(text.isVisible());
		assertSame(rows, text.getParent());
	}

	@Test
	public void buttonFieldReportsChangesAsItself() {
		PropertyPanel panel = panel();
		panel.createPanel();
		final List<ActionEvent> events = new ArrayList<ActionEvent>();
		ButtonField color = (ButtonField) panel.getItem("color").editor;
		color.listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				events.add(e);
			}
		};
		// Setting the value from code fires no event. Only an action on the inner text field does,
		// with the field named "color" as the source and the text "blue" as the command.
		color.setValue("blue");
		assertTrue(events.isEmpty());
		color.getTextField().postActionEvent();
		assertEquals(1, events.size());
		assertEquals("color", ((JComponent) events.get(0).getSource()).getName());
		assertEquals("blue", events.get(0).getActionCommand());
	}
}
