import javax.microedition.midlet.MIDlet;

public final class GameEngine extends GameMain {
	// Expands the %-codes of a message; %Y, %H and %E mark conditional sections
	public final String formatMessage(int code) {
		int sessionValue;
		if (session != null) {
			sessionValue = session.getRole();
		} else 
			sessionValue = -1;
		int idx = code;
		String text;
		if ((text = GameMain.getText(idx)) == null) {
			return "null";
		}
		int pos = text.indexOf("%");
		// Scanning resumes at n because the two-character code at n has been replaced by its
		// value.
		for (int n = pos; n != -1; n = text.indexOf("%", n)) {
			int c;
			// Conditional codes go to stripCodeAt; every other code is replaced in place by its
			// value, and unknown codes are removed along with the percent sign.
			if ((c = charCodeAt(text, n + 1)) != 'Y' && c != 'H' && c != 'E') {
				String result = text.substring(0, n);
				String piece = "";
				switch (c) {
				case 'P':
					piece = session.getLabelP();
					break;
				case 'h':
					piece = session.getLabelH();
					break;
				case 'w':
					piece = session.getLabelW();
					break;
				case 'g':
					piece = "HE/SHE";
					break;
				case 'x':
					// %x and %d show zero when there is no session.
					if (session == null) {
						piece = "0";
						break;
					}
					piece += formatAmount(session.getAmount());
					break;
				case 'd':
					piece += formatAmount(session == null ? 0
							: session.getAmount());
					break;
				case 'S':
					piece += formatAmount(session.amountS);
					break;
				case 'c':
					piece = "CARDS";
					break;
				case 'B':
					piece += formatAmount(session.amountB);
					break;
				case 'v':
					piece = ((MIDlet) midlet)
							.getAppProperty("MIDlet-Version");
					break;
				case 'r':
					// The bet is raised to at least 1 so the lookup starts at message 413: bet 1
					// reads 413 and bet 3 reads 415.
					if (this.currentBet < 1)
						this.currentBet = 1;
					piece += GameMain
							.getText(413 + (this.currentBet - 1));
					break;
				case 'p':
					piece = "(" + this.labels2[cursor] + ")";
					break;
				case 'm':
					// In this case only the gap is shown, e.g. bonus 30 and base 50 give 20.
					if (this.counters4[5] == 1
							&& this.counters4[4] != 1) {
						piece += formatAmount(Math
								.abs(this.bonus - this.baseValue));
						break;
					}

					piece += formatAmount(this.bonus);
					break;
				case 'n':
					// With slot 1 at 100, bonus 30 and base 50, this shows 80.
					piece += formatAmount((this
							.getSlotValue(1) + this.bonus)
							- this.baseValue);
					break;
				case 'b':
					piece += formatAmount(this.getSlotValue(1));
					break;
				case '1':
					piece += this.slotOneValue;
					break;
				case '2':
					piece += this.defensePct;
					break;
				case '3':
					piece += this.attackPct;
					break;
				case '4':
					piece += this.magicPct;
					break;
				case '5':
					piece += this.shareB;
					break;
				case '6':
					piece += this.luckPct;
					break;
				case '7':
					piece += formatAmount(this.effectF);
					break;
				case '8':
					piece += formatAmount(Math.abs(this.effectJ));
					break;
				default:
					break;
				}
				text = result + piece + text.substring(n + 2);
			} else {
				text = stripCodeAt(text, n, sessionValue);
			}
		}
		return (text);
	}

	// Handles the conditional codes %Y, %H and %E at pos, keeping or dropping the section depending on mode
	private static String stripCodeAt(String text, int pos, int mode) {
		if (text == null)
			return "null";
		switch(charCodeAt(text, pos + 1)) {
			case 89:
				if (mode == 0) {
					text = text.substring(0, pos) + text.substring(pos + 2);
				} else {
					int idx;
					if ((idx = text.indexOf("%H", pos + 1)) == -1) {
						idx = text.indexOf("%E", pos + 1);
					}
					text = text.substring(0, pos) + text.substring(idx);
				}
				break;
			case 72:
				if (mode == 0) {
					int idx = text.indexOf("%E", pos + 1);
					text = text.substring(0, pos) + text.substring(idx);
				} else {
					text = text.substring(0, pos) + text.substring(pos + 2);
				}
				break;
			case 69:
				if (text.length() > pos + 2) {
					text = text.substring(0, pos) + text.substring(pos + 2);
				} else {
					text = text.substring(0, pos);
				}
				break;
			default:
				break;
		}
		return text;
	}
	
	private String expandCodes(String text, boolean flag) {
		int mode;
		// A true flag keeps %Y sections, the same as role 0 in formatMessage.
		if (flag) {
			mode = 0;
		} else {
			mode = 1;
		}
		for (int n = text.indexOf("%"); n != -1;) {
			int c;
			if ((c = charCodeAt(text, n + 1)) == 'Y' || c == 'H' || c == 'E')
				text = stripCodeAt(text, n, mode);
			String s = text;
			n = text.indexOf("%");
			int d = 0;
			if (s.length() > n + 1) {
				d = charCodeAt(s, n + 1);
			}
			// skip ahead past codes that are not conditional
			for (; n != -1 && d != 'Y' && d != 'H' && d != 'E'; n = s.indexOf("%", n + 1))
				d = charCodeAt(s, n + 1);
		}
		
		return (text);
	}

	private static void updateMenuLineCount() {
		// Menu -1 leaves the count as it was; otherwise the listed states get four lines and all
		// others three.
		if (difficultyLevel == -1) {
			return;
		}
		menuLineCount = 3;
		if (stateCounter == 5 || stateCounter == 2 || stateCounter == -8 || stateCounter == -7 || stateCounter == -12) {
			menuLineCount = 4;
		}
	}
	
}
