package com.fenridex.audioBookPlayer2;

//helper class to store album information
class Album{
	/**
	 * Plain holder; its fields have no defaults beyond zero and null.
	 */
	int tracks; 	//how many tracks in this album
	int duration; 	//total duration of all tracks
	String title;	//Album Title
	int id; 		//album id
}
