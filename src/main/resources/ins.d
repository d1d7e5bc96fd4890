Kick the ball as many times as the stage asks. The number next to the kick icon at the top counts the kicks still needed; when it reaches zero the stage is clear.

Move with 2, 4, 6 and 8 or the arrow keys, and diagonally with 1, 3, 7 and 9. Run into the ball to kick it. Walls and the edges of the field stop you.

Quick kicks score more: 40 points within 3 seconds of the last kick, 10 within 6 seconds and 5 after that.

Every kick brings one more opponent onto the field. An opponent that touches you costs a life. When the last life is gone the game is over.

Power-ups appear after a few kicks. Pick one up for 30 points and a short effect: slower opponents, knock-out (touch an opponent to remove it for 40 points), double points for kicks, or a faster run.

Every third cleared stage gives a life back while you have fewer than three.

Press a soft key to pause. From the pause menu you can resume, restart, change the options, or save and return to the main menu, where continue picks the saved game up again.
