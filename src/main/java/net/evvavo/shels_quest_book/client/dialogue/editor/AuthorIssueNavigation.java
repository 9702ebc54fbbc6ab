/*
 * Routes a validation issue from a server response to the most specific editor for the JSON it
 * points at. open wraps openEditable and falls back to a raw editor of the whole project, whose
 * result is sent back as a pack_repair request. openEditable picks the editor by kind, resolves
 * the issue path in that editor's project source, and walks up the pointer's ancestors until a
 * screen matches. Each edit callback passed from here writes into that source through replace and
 * then calls changed.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.evvavo.shels_quest_book.content.authoring.PackReferences;

/** Opens the editor for the project element that a validation issue points at. */
class AuthorIssueNavigation {
	private AuthorIssueNavigation() {
	}

	/**
	 * Any RuntimeException from openEditable, such as a missing field or a bad pointer, leads to
	 * the fallback editor over response.project, titled "file · path". The draft notice check runs
	 * after either branch, so the notice is stacked over whichever WandScreen is current by then.
	 */
	static void open(AuthorPackToolsScreen tools, DialogueAuthorScreen book, JsonObject response) {
		try {
			openEditable(tools, book, response);
		} catch (RuntimeException invalid) {
			Minecraft.m_91087_().m_91152_(new AuthorJsonScreen(tools, text(response, "file") + " · " + text(response, "path"),
					response.getAsJsonObject("project"), next -> {
				if (!next.isJsonObject())
					throw new IllegalArgumentException("项目必须为 JSON 对象");
				JsonObject request = new JsonObject();
				// The repair request echoes copies of pack, kind, id and revision, so each of them
				// must be present in the response.
				for (String field : List.of("pack", "kind", "id", "revision"))
					request.add(field, response.get(field).deepCopy());
				request.add("project", next);
				book.send("pack_repair", request);
			}));
		}
		if (response.has("editing_draft") && response.get("editing_draft").getAsBoolean()
				&& Minecraft.m_91087_().f_91080_ instanceof WandScreen screen) {
			Minecraft.m_91087_().m_91152_(new AuthorNoticeScreen(screen,
					AuthorPackToolsScreen.t("draft_title").getString(),
					AuthorPackToolsScreen.t("draft_overlay").getString()));
		}
	}

	private static void openEditable(AuthorPackToolsScreen tools, DialogueAuthorScreen book, JsonObject response) {
		String kind = text(response, "kind");
		String path = text(response, "path");
		if (kind.equals("language")) {
			Minecraft.m_91087_().m_91152_(new AuthorNoticeScreen(tools,
					AuthorPackToolsScreen.t("source_file").getString(), text(response, "file") + "\n" + path));
			return;
		}
		// Dialogue reuses the book itself, quest and shop get new screens, and any other kind,
		// unknown ones included, falls to CategoryAuthorScreen.
		WandScreen editor = kind.equals("dialogue") ? book
				: kind.equals("quest")
						? new QuestAuthorScreen(book, response)
						: kind.equals("shop")
								? new ShopAuthorScreen(book, response)
								: new CategoryAuthorScreen(book, response);
		if (kind.equals("dialogue"))
			book.openIssueProject(response);
		else if (kind.equals("quest"))
			((QuestAuthorScreen) editor).openIssueProject(response, path.contains("/objectives") || path.contains("/stages")
					? "objectives" : path.contains("rewards") ? "rewards" : path.contains("languages") ? "translations" : "basic");
		else if (kind.equals("shop"))
			((ShopAuthorScreen) editor).issuePage(path.contains("/languages")
					? "translations" : path.contains("/products") ? "products" : "settings");

		Minecraft mc = Minecraft.m_91087_();
		mc.m_91152_(editor);
		JsonObject source = kind.equals("dialogue")
				? book.project.source()
				: kind.equals("quest")
						? editor.questAuthor().project.source()
						: kind.equals("shop")
								? editor.shopAuthor().project.source()
								: editor.categoryAuthor().project.source();
		// Non-draft paths are relative to the definition, so /nodes/start becomes
		// /definition/nodes/start. A blank path stops here with only the editor shown.
		String pointer = response.get("draft").getAsBoolean() ? path : "/definition" + path;
		if (path.isBlank())
			return;
		// For /definition/nodes/start/choices/0, the segment start is unescaped and selected only
		// if the project has that node.
		if (kind.equals("dialogue") && pointer.startsWith("/definition/nodes/")) {
			String tail = pointer.substring("/definition/nodes/".length());
			int end = tail.indexOf('/');
			String node = PackReferences.unescape(end < 0 ? tail : tail.substring(0, end));
			if (book.project.nodes().has(node)) {
				book.node = node;
				editor.refreshLayout();
			}
		}
		// Drops one segment per step, for example from .../choices/1/text to .../choices/1 and on
		// to /definition. The first object that matches a rule gets its screen, so the deepest
		// match wins.
		for (String current = pointer; !current.isEmpty(); current = current.substring(0, current.lastIndexOf('/'))) {
			JsonElement value;
			try {
				value = PackReferences.at(source, current);
			} catch (RuntimeException invalid) {
				value = null;
			}
			if (value == null || !value.isJsonObject())
				continue;
			JsonObject object = value.getAsJsonObject();
			// A final copy, because the lambdas cannot capture the loop variable current.
			String target = current;
			if ((current.endsWith("/location") || current.endsWith("/submission_location")) && kind.equals("quest")) {
				boolean submission = current.endsWith("/submission_location");
				mc.m_91152_(new QuestLocationScreen(editor, object, next -> {
					replace(source, target, next);
					changed(editor);
				}, QuestAuthorScreen.q(submission ? "submission_location" : "edit_location"),
						QuestAuthorScreen.q(submission ? "help.submission_location" : "help.tracking_scope")));
				return;
			}
			// An object with a type field always ends the walk. Shop values, objectives and
			// rewards get their own screens. Paths containing a condition word get the condition
			// editor, and the rest get the config editor.
			if (object.has("type")) {
				if (kind.equals("shop") && current.matches(".*/products/[0-9]+/(costs|outputs)/[0-9]+")) {
					mc.m_91152_(new ShopValueScreen(editor, object, next -> {
						replace(source, target, next);
						changed(editor);
					}, current.contains("/costs/")));
					return;
				}
				if (current.matches(".*/objectives/[0-9]+")) {
					mc.m_91152_(new QuestRecordScreen(editor, "objective", object, next -> {
						replace(source, target, next);
						changed(editor);
					}));
					return;
				}
				if (current.matches(".*/(rewards|first_rewards)/[0-9]+") || current.matches(".*/entries/[0-9]+/reward")) {
					mc.m_91152_(QuestRewardScreen.create(editor, object, next -> {
						replace(source, target, next);
						changed(editor);
					}));
					return;
				}
				boolean condition = current.contains("conditions") || current.contains("show_if")
						|| current.contains("enabled_if") || current.contains("visible")
						|| current.contains("purchasable");
				if (condition) {
					mc.m_91152_(new WandConditionScreen(editor, object, next -> {
						replace(source, target, next);
						changed(editor);
					}, 0));
				} else {
					mc.m_91152_(new AuthorConfigScreen(editor, object, false, next -> {
						replace(source, target, next);
						changed(editor);
					}));
				}
				return;
			}
			// Objects without a type match only as dialogue choices, quest stages or a dialogue
			// node itself. The node screen gets book.node, which was set above when the node
			// existed.
			if (current.matches(".*/choices/[0-9]+") && kind.equals("dialogue")) {
				mc.m_91152_(new AuthorChoiceScreen(editor, object));
				return;
			}
			if (current.matches(".*/stages/[0-9]+") && kind.equals("quest")) {
				mc.m_91152_(new QuestStageScreen(editor, object));
				return;
			}
			if (current.startsWith("/definition/nodes/") && !current.substring("/definition/nodes/".length()).contains("/")
					&& kind.equals("dialogue")) {
				mc.m_91152_(new AuthorNodeScreen(editor, book.node));
				return;
			}
		}
		// Reached when no ancestor matched. Strings get a one-field form and other values a raw
		// JSON editor. A missing or JSON null value leaves just the editor.
		JsonElement selected;
		try {
			selected = PackReferences.at(source, pointer);
		} catch (RuntimeException invalid) {
			selected = null;
		}
		if (selected == null || selected.isJsonNull())
			return;
		if (selected.isJsonPrimitive() && selected.getAsJsonPrimitive().isString()) {
			mc.m_91152_(new AuthorFormScreen(editor, path,
					List.of(new AuthorFormScreen.Field("值", selected.getAsString())), "", values -> {
				replace(source, pointer, new JsonPrimitive(values.get(0)));
				changed(editor);
			}));
		} else {
			mc.m_91152_(new AuthorJsonScreen(editor, path, selected, next -> {
				replace(source, pointer, next);
				changed(editor);
			}));
		}
	}

	/**
	 * Checks shop, then quest, then category, then the dialogue author. Category uses change
	 * rather than changed.
	 */
	private static void changed(WandScreen screen) {
		if (screen.shopAuthor() != null)
			screen.shopAuthor().changed();
		else if (screen.questAuthor() != null)
			screen.questAuthor().changed();
		else if (screen.categoryAuthor() != null)
			screen.categoryAuthor().change();
		else
			screen.author().changed();
	}

	/**
	 * Resolves the parent and sets the last unescaped segment, so /definition/nodes/a/speaker sets
	 * the key speaker on node a. Array parents need a numeric, in-range index, and null removes an
	 * object key. Values are stored as deep copies.
	 */
	private static void replace(JsonObject source, String path, JsonElement next) {
		int split = path.lastIndexOf('/');
		JsonElement owner = PackReferences.at(source, path.substring(0, split));
		String key = PackReferences.unescape(path.substring(split + 1));
		if (owner.isJsonArray())
			owner.getAsJsonArray().set(Integer.parseInt(key), next.deepCopy());
		else if (next == null)
			owner.getAsJsonObject().remove(key);
		else
			owner.getAsJsonObject().add(key, next.deepCopy());
	}

	private static String text(JsonObject data, String key) {
		return DialogueAuthorScreen.string(data, key);
	}
}
