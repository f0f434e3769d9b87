/* Put into every topic that /api/content serves: a topic shown in the KC UI page gives that page its title. */
window.addEventListener("load", function () {
	if (window.parent !== window) {
		try {
			window.parent.document.title = document.title;
		} catch (e) {
			// the frame is not from this server
		}
	}
});
