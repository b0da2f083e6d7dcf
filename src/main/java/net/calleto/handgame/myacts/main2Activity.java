package net.calleto.handgame.myacts;

// What the local notification opens: it starts the game as the launcher does.
public class main2Activity extends mainActivity {
}
