// Blank placeholder for the game's stage: the host reads it, nothing compiles it.
