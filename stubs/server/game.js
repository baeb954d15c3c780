document.getElementById("game").textContent = "kdby 2";
