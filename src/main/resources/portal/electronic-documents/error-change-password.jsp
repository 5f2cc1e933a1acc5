<html><body><p>La clave actual no es correcta; la clave no fue cambiada.</p></body></html>
